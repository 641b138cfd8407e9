/*
 * Full-screen dialog that hosts a UserReviewListFragment in its container. It adds that fragment
 * only once, so a list restored by the child fragment manager is reused, and it clears a fixed
 * notification whenever its view is created.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.Analytics;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class UserReviewListDialogFragment extends BaseDialogFragment
{
	public static void showDialog(
		final FragmentManager fragmentManager) 
	{
	    // Create and show the dialog.
		dismissExisting(
			fragmentManager, UserReviewListDialogFragment.class.toString());

		UserReviewListDialogFragment newFragment = new UserReviewListDialogFragment();
		newFragment.setStyle(
			DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		Bundle arguments = new Bundle();
		// The bundle is empty; onViewCreated hands this same bundle to the list fragment.
		newFragment.setArguments(arguments);

		newFragment.show(
			fragmentManager, UserReviewListDialogFragment.class.toString());
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container, 
		final Bundle savedInstanceState)
	{
		return inflater.inflate(
			R.layout.user_review_activity_list_dialog, 
			container, 
			false);
	}
	
	@Override
	public void onViewCreated(
		final View view,
		final Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		final UserReviewListFragment existing =
			(UserReviewListFragment)getChildFragmentManager().findFragmentByTag(
				UserReviewListFragment.class.toString());
		
		// After recreation the child fragment manager restores the list under its tag, so a new
		// one is added only when none is found.
		if (existing == null)
		{
			final FragmentTransaction fragmentTransaction = 
				getChildFragmentManager().beginTransaction();

			final UserReviewListFragment fragment = 
				new UserReviewListFragment();
			
			fragment.setArguments(
				getArguments());

			fragmentTransaction.add(
				R.id.fragment_container_edit, 
				fragment,
				UserReviewListFragment.class.toString());
			
			fragmentTransaction.commit();
		}
		
		getContext();
		Analytics.trackScreen(
			"User review list dialog");
		
		// Notification 146 is cancelled each time the view is created, even when the list was
		// restored rather than added.
		NotificationBuilder.cancelNotification(146, getContext());
	}
	
}
