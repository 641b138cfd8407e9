/*
 * Converts an amount typed in the cached currency into the current home currency, recomputing on
 * each keystroke. Both currencies are read once when the dialog is built, so later rate changes
 * are not picked up while it is open; the static convert holds the whole calculation.
 */
package com.velbevik.view.fragment.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Currency;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.Locale;

/**
 * Converts an amount in the guide city's currency into the home currency, by home rate over city
 * rate, as prices are converted elsewhere.
 */
public class CurrencyConverterFragment extends BaseDialogFragment
{
    public static void show(FragmentManager fm)
    {
        // An open converter with the same class-name tag is dismissed first, so only one is shown.
        BaseDialogFragment.dismissExisting(fm, CurrencyConverterFragment.class.toString());
        new CurrencyConverterFragment().show(fm, CurrencyConverterFragment.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Database db = DatabaseHelper.getInstance(getContext());
        final Currency local = Currency.getCachedCurrency(db);
        final Currency home = Currency.getCurrentCurrency(db);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText amount = new EditText(getContext());
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // With no cached currency the hint is empty, and convert returns empty text for any input.
        amount.setHint(local != null ? local.name : "");
        final TextView result = new TextView(getContext());
        layout.addView(amount);
        layout.addView(result);

        amount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                result.setText(convert(s.toString(), local, home));
            }
        });

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Currency_Converter)
                .setView(layout)
                .create();
    }

    static String convert(String amount, Currency local, Currency home)
    {
        // Missing currencies or a zero local rate give empty text instead of an infinite or
        // undefined quotient.
        if (local == null || home == null || local.rate == 0)
        {
            return "";
        }
        try
        {
            // Amount times home rate over local rate: 10 at a home rate of 1.5 and local rate of
            // 1.0 gives 15.00.
            double value = Double.parseDouble(amount) * home.rate / local.rate;
            // Two decimals in the device locale, so the separator may be a comma; the home symbol
            // follows.
            return String.format(Locale.getDefault(), "%.2f %s", value, home.symbol);
        }
        catch (NumberFormatException e)
        {
            // Empty, lone-point or otherwise unparseable text shows nothing rather than an error.
            return "";
        }
    }
}
