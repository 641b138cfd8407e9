/*
 * Shows a full-screen dialog that hosts an ExpenseEditFragment as a child and drives saving from
 * outside it. show() passes a key under "KY_DATA", and the child receives the same argument
 * bundle. Activity results are forwarded to the child. onValidate() gives the child a SaveTask
 * through the waiting button, and onExpenseSaved() passes the save on to the parent fragment or
 * else the activity, then closes the dialog. The editFragment field is set in onViewCreated() and
 * cleared in onDestroy().
 */
package com.velbevik.view.fragment.expense;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.PhotoDialog;
import com.runawaytrips.guides.alicante.R;

public class ExpenseEditDialog
	extends BaseDialogFragment
	implements PhotoDialog.Listener, ExpenseEditFragment.Listener, ValidationListener
{
	public static void show(final String key, final FragmentManager fragmentManager)
	{
		// One instance at a time: a dialog already shown under this class-name tag is dismissed
		// before the new one is shown.
		dismissExisting(fragmentManager, ExpenseEditDialog.class.toString());

		final ExpenseEditDialog frag = new ExpenseEditDialog();
		frag.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		// 1. Create a bundle
		final Bundle args = new Bundle();
		// 2. Add parameters
		args.putString("KY_DATA", key);
		// 3. set the bundle on the fragment
		frag.setArguments(args);
		frag.show(fragmentManager, ExpenseEditDialog.class.toString());
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// MEMBERS
	// ///////////////////////////////////////////////////////////////////////////////

	private ExpenseEditFragment editFragment;
	private TextView validateButton;
	private WaitingButton waitingButton;

	// ///////////////////////////////////////////////////////////////////////////////
	// FRAGMENT LIFECYCLES
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Results reach this dialog and are passed on unchanged; with no child yet or after
		// onDestroy() they are dropped.
		if (editFragment != null)
			editFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		ViewUtils.setUp(this);
		final View view = inflater.inflate(R.layout.expense_edit_dialog, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The child is looked up under its class-name tag, so a recreated dialog keeps its
		// existing child instead of adding a second one.
		editFragment = (ExpenseEditFragment) getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
		if (editFragment == null)
		{
			final FragmentTransaction tx = getChildFragmentManager().beginTransaction();
			editFragment = new ExpenseEditFragment();
			// The child gets this dialog's own arguments, so it sees the same "KY_DATA" key passed
			// to show().
			editFragment.setArguments(getArguments());
			tx.add(R.id.fragment_container_edit, editFragment, ExpenseEditFragment.class.toString());
			tx.commit();
		}

		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				ExpenseEditDialog.this.onBackPressed();
			}
		});
		validateButton = view.findViewById(R.id.validateBtn);
		// The validate button starts out enabled every time the view is created.
		validateButton.setEnabled(true);
		waitingButton = view.findViewById(R.id.waitingValidationBtn);
		// The waiting button saves the form when tapped.
		waitingButton.setText(R.string.Save);
		onValidate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		validateButton = null;
		// The waiting button is released here, and the references are cleared so this dialog does
		// not hold its views or child after it is destroyed.
		if (waitingButton != null)
			waitingButton.release();
		editFragment = null;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// FRAGMENT TOOLS
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onSourceChosen(final int detectedFileType)
	{
		// Choice 0 takes a new photo and 1 picks an existing one with request code 84; any other
		// value does nothing.
		if (detectedFileType == 0)
			Navigator.pickImage(false, this);
		else if (detectedFileType == 1)
			Navigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner) this);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// BUTTONS METHODES
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onValidate()
	{
		// Validation does nothing if the child has not been attached yet or has already been
		// cleared.
		if (editFragment == null)
			return;
		waitingButton.setWaitingTask(new SaveTask(editFragment));
	}

	@Override
	public final void onExpenseSaved()
	{
		// The parent fragment is told first and the activity only if the parent is not a listener;
		// the dialog is dismissed either way.
		if (getParentFragment() instanceof ExpenseEditFragment.Listener)
			((ExpenseEditFragment.Listener) getParentFragment()).onExpenseSaved();
		else if (getActivity() instanceof ExpenseEditFragment.Listener)
			((ExpenseEditFragment.Listener) getActivity()).onExpenseSaved();
		ExpenseEditDialog.this.dismiss();
	}
}
