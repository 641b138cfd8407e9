package com.velbevik.view.fragment.travel;

import android.view.View;

final class MapRouteClickListener2 implements View.OnClickListener {

	private final TransportDialogFragment dialog;

	public MapRouteClickListener2(TransportDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View view) {
		// 305 is the code onLocationFound checks before opening directions.
		dialog.startTaskInternal(305, true, false, true);
	}

}
