/*
 * Shows a status string on a text view, using ViewUtils to map it to display text and a background
 * color; an empty status hides the view instead.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;

public final class TravelTextStyler
{
	public static void bindText(TextView textView, String optString)
	{
		// Visibility is set in both branches, so a text view that was hidden for an empty status
		// shows again when a later value is non-empty.
		if (!StringUtils.isEmpty(optString))
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(ViewUtils.getStatusText(optString, textView.getContext()));
			textView.setBackgroundColor(ViewUtils.getStatusColor(optString, textView.getContext()));
		}
		else
		{
			textView.setVisibility(View.GONE);
		}
	}
}
