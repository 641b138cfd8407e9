/*
 * Specialises the confirm dialog to ask whether the whole itinerary should be reset, with Cancel
 * and Delete buttons. Its arguments follow the keys the ConfirmDialog base reads. Once the dialog
 * is on screen, the positive button turns red.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.base.ConfirmDialog;
import com.runawaytrips.guides.alicante.R;

public class TripDeleteDialog extends ConfirmDialog {
	public static void showResetConfirm(FragmentManager fragmentManager, Context context) {
		dismissExisting(fragmentManager, TripDeleteDialog.class.toString());

		TripDeleteDialog confirmDialogFrag = new TripDeleteDialog();
		Bundle bundle = new Bundle();
		// The number 1047 goes under "facebook-session", and KY_DATA stays null, so no data string
		// comes back with the answer.
		bundle.putInt("facebook-session", 1047);
		bundle.putString("KEY_BTN_NEGATIVE", context.getString(R.string.Cancel));
		bundle.putString("KEY_BTN_POSITIVE", context.getString(R.string.Delete));
		bundle.putString("KY_DATA", null);
		bundle.putString("KY_TEXT", context.getString(R.string.Pressing_reset_trip_button_will_remove_all_the_visits_of_your_trip));
		bundle.putString("title_key", context.getString(R.string.Delete_itinerary));
		confirmDialogFrag.setArguments(bundle);

		confirmDialogFrag.show(fragmentManager, TripDeleteDialog.class.toString());
	}

	@Override
	public final AlertDialog createDialog() {
		final AlertDialog dialog = super.createDialog();

		// colour the positive (delete) button red once the dialog is shown
		dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setTextColor(ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_red_color)));

		return dialog;
	}
}
