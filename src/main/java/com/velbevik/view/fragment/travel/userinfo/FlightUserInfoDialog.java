/*
 * Lists a flight passenger's booking details in the shared UserInfoDialog. show closes any dialog
 * under the same tag, then stores the user info JSON text, the reservation reference and the
 * main-user flag as arguments. getItems parses those arguments into InfoItems and adds each one
 * only when its value passes StringUtils.isEmpty. getViewTypeForId gives cabin, baggage, benefits
 * and cancellation entries the plain row, and every other entry the copyable row.
 */
package com.velbevik.view.fragment.travel.userinfo;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guide.ItemDetails;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.travel.BaseTransportDetailFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class FlightUserInfoDialog extends UserInfoDialog {

    /**
     * The argument keys written here must match the keys read back in getItems.
     */
    public static void show(boolean isMainUser, String userInfo, String reservationReference, FragmentManager fm) {
        dismissExisting(fm, FlightUserInfoDialog.class.toString());

        FlightUserInfoDialog dialog = new FlightUserInfoDialog();
        Bundle args = new Bundle();
        args.putString("userInfos", userInfo);
        args.putString("reservation_reference", reservationReference);
        args.putBoolean("isMainUser", isMainUser);
        dialog.setArguments(args);
        dialog.show(fm, FlightUserInfoDialog.class.toString());
    }

    @Override
    public final ArrayList<InfoItem> getItems() {
        ArrayList<InfoItem> items = new ArrayList<>();
        // Any failure, such as missing arguments or invalid JSON, is logged, and the items added
        // so far are returned, possibly none.
        try {
            Bundle b = getArguments();
            String userInfo = b.getString("userInfos");

            JSONObject ui = new JSONObject(userInfo);
            Context ctx = getContext();
            ItemDetails itemDetails = AppPreferences.getInstance(ctx).getAccount(ctx);
            // For the main user the title is the account's website and phone joined by a space.
            // Otherwise it is the JSON names; optString gives "" for a missing key, so a missing
            // last name leaves a trailing space.
            String owner = b.getBoolean("isMainUser")
                    ? itemDetails.getWebsite(ctx) + " " + itemDetails.getPhone(ctx)
                    : String.format("%s %s", ui.optString("first_name"), ui.optString("last_name"));
            String opt = BaseTransportDetailFragment.getTransportClass(ui);
            if (!StringUtils.isEmpty(opt)) {
                // Items appear in the order added here, which is not id order: 2, 5, 1, 3, 4, 6,
                // 7, 8. The ids choose the row type in getViewTypeForId.
                items.add(new InfoItem(2, getString(R.string.Cabin), opt, owner));
            }
            opt = ui.optString("seat_number");
            // The seat goes through StringUtils.nullToEmpty before the check. Upper-casing uses the default
            // locale and changes only the displayed and copied text.
            opt = StringUtils.nullToEmpty(opt);
            if (!StringUtils.isEmpty(opt)) {
                items.add(new InfoItem(5, getString(R.string.Seat), opt.toUpperCase(), owner));
            }

            // The reservation number comes from its own argument, not from the user info JSON.
            String ticketNumber = b.getString("reservation_reference");
            if (!StringUtils.isEmpty(ticketNumber)) {
                items.add(new InfoItem(1, getString(R.string.Reservation_number), ticketNumber.toUpperCase(), owner));
            }

            String eTicket = ui.optString("e_ticket");
            if (!StringUtils.isEmpty(eTicket)) {
                items.add(new UserInfoDialog.InfoItem(3, getString(R.string.E_ticket), eTicket.toUpperCase(), owner));
            }

            String frequentFlyerNumber = ui.optString("frequent_flyer_number");
            if (!StringUtils.isEmpty(frequentFlyerNumber)) {
                items.add(new InfoItem(4, getString(R.string.Frequent_Flyer__), frequentFlyerNumber.toUpperCase(), owner));
            }

            opt = ui.optString("baggage_allowance");
            if (!StringUtils.isEmpty(opt)) {
                items.add(new InfoItem(6, getString(R.string.Baggage_allowance), opt, owner));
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
     * For example, seat id 5 returns 2, a copyable row, while baggage id 6 returns 1, a plain row.
     */
    @Override
    public final int getViewTypeForId(long id) {
        if (id != 2L && id != 6L && id != 7L && id != 8L) {
            return 2;
        }
        return 1;
    }

}
