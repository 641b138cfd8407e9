/*
 * Lists a hotel guest's booking details in the shared UserInfoDialog. show stores the main-user
 * flag and the user info JSON text as arguments. getItems builds reservation code, room type,
 * benefits and cancellation entries, each only when present. getViewTypeForId makes only the
 * reservation row copyable.
 */
package com.velbevik.view.fragment.travel.userinfo;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guide.ItemDetails;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class HotelUserInfoDialog extends UserInfoDialog {

    public static void show(String userInfos, boolean isMainUser, FragmentManager fm) {
        // The same class-name tag is passed to dismissExisting and show.
        dismissExisting(fm, HotelUserInfoDialog.class.toString());

        HotelUserInfoDialog dialog = new HotelUserInfoDialog();
        Bundle args = new Bundle();
        args.putBoolean("isMainUser", isMainUser);
        args.putString("userInfos", userInfos);
        dialog.setArguments(args);
        dialog.show(fm, HotelUserInfoDialog.class.toString());
    }

    @Override
    public final ArrayList<InfoItem> getItems() {
        // If the arguments are missing or the JSON is invalid, the error is logged and whatever
        // items were added before it are returned.
        ArrayList<InfoItem> items = new ArrayList<>();
        try {
            Bundle b = getArguments();
            JSONObject ui = new JSONObject(b.getString("userInfos"));
            ItemDetails itemDetails = AppPreferences.getInstance(getContext()).getAccount(getContext());

            // The main user's title is the account website and phone; for others it is the JSON
            // first and last name, with "" for a missing key.
            String owner = b.getBoolean("isMainUser")
                    ? itemDetails.getWebsite(getContext()) + " " + itemDetails.getPhone(getContext())
                    : String.format("%s %s", ui.optString("first_name"), ui.optString("last_name"));
            String reservation = ui.optString("reservation_code");
            if (!StringUtils.isEmpty(reservation)) {
                // Items appear in the order they are added here. Their ids must match the ones
                // checked in getViewTypeForId.
                items.add(new InfoItem(1, getString(R.string.Reservation_number), reservation, owner));
            }
            // The reservation code is shown as given, without the upper-casing the flight dialog
            // applies.
            String opt = ui.optString("type_of_room");
            if (!StringUtils.isEmpty(opt)) {
                items.add(new InfoItem(6, getString(R.string.Room_type), opt, owner));
            }
            opt = ui.optString("benefits");
            if (!StringUtils.isEmpty(opt)) {
                items.add(new InfoItem(7, getString(R.string.Benefits), opt, owner));
            }
            opt = ui.optString("cancellation_conditions");
            if (!StringUtils.isEmpty(opt)) {
                items.add(new InfoItem(8, getString(R.string.Cancellation_conditions), opt, owner));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return items;
    }

    /**
     * Ids 6, 7 and 8 give the plain row type 1. Anything else, including the reservation id 1,
     * gives type 2 and can be copied.
     */
    @Override
    public final int getViewTypeForId(long id) {
        if (id != 6L && id != 7L && id != 8L) {
            return 2;
        }
        return 1;
    }

}
