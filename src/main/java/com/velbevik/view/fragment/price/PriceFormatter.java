/*
 * Loads the current and cached currencies from the local database and builds a whole-unit currency
 * formatter for the current one.
 */
package com.velbevik.view.fragment.price;

import android.content.Context;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Currency;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ToastUtils;

import java.text.NumberFormat;

public final class PriceFormatter {
    public NumberFormat currencyFormat;//null if no current currency
    public Currency currency;
    public Currency paymentInfo;
    public final boolean isBudapestOrPrague;

    public PriceFormatter(Context context) {
        AppSession.init(context);
        // Case-insensitive match on the guide ID, read after AppSession.init; the literal comes
        // first, so a null guideId gives false.
        this.isBudapestOrPrague = "budapest".equalsIgnoreCase(AppSession.guideId) || "prague".equalsIgnoreCase(AppSession.guideId);

        final DatabaseHelper mydbh = DatabaseHelper.getInstance(context);
        currency = Currency.getCurrentCurrency(mydbh);
        if (currency != null) {
            // Formats with the app's locale but the current currency and rounds to whole units, so
            // 12.6 shows as 13.
            currencyFormat = NumberFormat.getCurrencyInstance(AppPreferences.getInstance(context).locale);
            currencyFormat.setCurrency(ToastUtils.toCurrency(currency.name));
            currencyFormat.setMaximumFractionDigits(0);
        } else {
            currencyFormat = null;
        }
        // Loaded even when there is no current currency.
        paymentInfo = Currency.getCachedCurrency(mydbh);
    }

    /**
     * Clears all currency state; isBudapestOrPrague is final and keeps its value.
     */
    public void reset() {
        currency = null;
        paymentInfo = null;
        currencyFormat = null;
    }

}
