/*
 * Full-screen dialog that tells the user online flight check-in opens a given number of hours
 * before departure. show() removes any earlier instance under the same tag and passes the hours in
 * the argument bundle. onCreate reads the hours back, and onViewCreated formats them into the
 * message and wires the back button.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class CheckInWaitFragment extends BaseDialogFragment
{
	/**
	 * Hours shown in the message; stays 24 when there are no arguments or the key is missing.
	 */
	private int preCheckingHours = 24;

	public static void show(int preCheckTimeHours, FragmentManager manager)
	{
		// Removing an earlier dialog under the same tag keeps only one on screen. A failure here
		// is logged, and the new dialog is still shown.
		try
		{
			FragmentTransaction ft = manager.beginTransaction();
			Fragment prev = manager.findFragmentByTag("vtwocd");
			if (prev != null)
			{
				ft.remove(prev);
			}
			ft.commit();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e, false);
		}
		final CheckInWaitFragment fragment = new CheckInWaitFragment();
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle arguments = new Bundle();
		// Storing the hours in the arguments lets them survive the fragment being recreated,
		// because onCreate reads them back from the bundle.
		arguments.putInt("preCheckingTime", preCheckTimeHours);
		fragment.setArguments(arguments);
		fragment.show(manager, "vtwocd");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			preCheckingHours = getArguments().getInt("preCheckingTime", 24);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.voyage_transport_wait_online_checking, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
		final TextView messageTv = (TextView) view.findViewById(R.id.messageTV);
		// The hours are turned into a string before being substituted into the localized message.
		messageTv.setText(getString(R.string.Flight_check_in_is_available_STRING_hours_before_departure, "" + preCheckingHours));
	}
}
