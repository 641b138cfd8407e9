/*
 * Dialog wrapper that inflates trip_dialog and, once the activity exists, builds a child
 * transaction with a new TripFragment for its fragment_container_trip container. The whole trip
 * screen, banner and pager included, then runs inside the dialog.
 */
package com.velbevik.view.fragment.trip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Dialog hosting the trip fragment
 */
public class TripDialogFragment extends BaseDialogFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_dialog, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);

        final FragmentManager fragmentManager = this.getChildFragmentManager();
		if (fragmentManager.findFragmentById(R.id.fragment_container_trip) == null)
		{
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // A new TripFragment is created only when the container holds none, and no tag is passed
        // here.
        transaction.add(R.id.fragment_container_trip, new TripFragment());
        transaction.commit();
		}
	}
}
