/*
 * Activity that shows the user review layout; closing it goes to the home screen when it is the
 * root of its task, and otherwise just finishes.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.Navigator;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.NotificationBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

public class UserReviewListActivity extends BaseMtripActivity
{
	@Override
	public final void closeScreen()
	{
		if (isTaskRoot())
		{
			Navigator.toHome(this);
		}
		else
		{
			finish();
		}
	}

	@Override
	public final void onCreateActivity(Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);
		
		setContentView(R.layout.user_review_activity);
		
		getApplicationContext();
		Analytics.trackScreen(
			"User review list activity");
		
		final Intent intent = getIntent();
		// A NOTIFICATION_ID extra, where -1 means absent, marks a launch from a notification, and
		// that notification is cancelled.
		if ((intent != null) && (intent.getIntExtra("NOTIFICATION_ID", -1) != -1))
		{
			NotificationBuilder.cancelNotification(intent.getIntExtra("NOTIFICATION_ID", -1), getApplicationContext());
		}
	}
}
