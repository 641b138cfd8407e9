/*
 * Background task that checks the local database for an Uber car service. If one exists, it shows
 * the given ride button and attaches an AddressClickListener. compute runs the query off the main
 * thread, and onResult touches the view only while the activity is alive. The task's fields are
 * read later by the listener when the button is tapped.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;

import org.json.JSONObject;

final class StatusFetchTask extends BackgroundTask
{
	final TransportDetailFragment fragment;
	final View view;
	final String label;
	final JSONObject transport;

	StatusFetchTask(TransportDetailFragment fragment, View view, final String unavailableText, JSONObject transport)
	{
		this.fragment = fragment;
		this.view = view;
		this.label = unavailableText;
		this.transport = transport;
	}

	@Override
	public Object compute() throws Exception
	{
		return loadStatus();
	}

	@Override
	public void onResult(Object result)
	{
		Boolean hasUber = (Boolean) result;
		super.onResult(hasUber);
		// A false or null result leaves the button hidden, as the fragment set it before starting
		// this task.
		if (hasUber != null && !fragment.isActivityGone())
		{
			if (hasUber)
			{
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new AddressClickListener(this, label, transport));
			}
		}
	}

	private Boolean loadStatus()
	{
		Boolean hasUber = false;
		try
		{
			// Any query failure is reported as no service rather than an error, so the button
			// stays hidden.
			hasUber = VoyageQueries.hasCarServiceUber(DatabaseHelper.getInstance(fragment.getContext()));
		}
		catch (Exception e)
		{
			hasUber = Boolean.FALSE;
		}
		return hasUber;
	}
}
