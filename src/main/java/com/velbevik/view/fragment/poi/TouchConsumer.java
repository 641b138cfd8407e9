/*
 * Reports every touch as handled, so the banner it is set on swallows all touches.
 */
package com.velbevik.view.fragment.poi;

import android.view.MotionEvent;
import android.view.View;

final class TouchConsumer implements View.OnTouchListener
{
	public static final TouchConsumer CONSUMER = new TouchConsumer();

	public TouchConsumer()
	{
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}
}
