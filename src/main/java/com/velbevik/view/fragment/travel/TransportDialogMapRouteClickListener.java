/*
 * Forwards taps on the map-route button to the dialog's startTaskInternal, holding only the dialog
 * it was built with.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class TransportDialogMapRouteClickListener implements View.OnClickListener {

	private final TransportDialogFragment dialog;

	public TransportDialogMapRouteClickListener(TransportDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View view) {
		// 305 is the code onLocationFound checks before opening directions.
		dialog.startTaskInternal(305, true, false, true);
	}

}
