/*
 * Opens the More panel, reaches the currency converter dialog and checks one conversion. The
 * dollar is first stored as the home currency in the preferences and the settings are reset. The
 * row is tapped either through its own click listener or through its list's item click. The amount
 * field's hint shows the city's euro, and typing 10 must give 10.80 $, a rate of 1.08 dollars per
 * euro.
 */
package com.velbevik.view.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The More panel's converter turns an amount in the guide city's currency into the home currency. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {

    @Test
    public void convertsTheCityCurrencyIntoTheHomeCurrency() {
        // the home currency chosen in the settings is the dollar
        com.velbevik.tools.AppPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).putString("currencyKey", "USD");
        com.velbevik.tools.AppSettings.reset();
        MorePanelListActivity more = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
        // the guide's city pays in euros, the phone's home currency is the dollar
        assertTrue(ScreenText.await(() -> ScreenText.of(more).contains("Currency Converter")));
        View row = ScreenText.shown(more.getWindow().getDecorView(), "Currency Converter");
        // Climbs from the shown text to the first ancestor that has a click listener or is a
        // direct child of an AdapterView.
        while (!row.hasOnClickListeners() && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        // A row in an AdapterView is tapped through performItemClick with its position, because
        // that list's item listener belongs to the list, not to the row.
        if (row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
        } else {
            row.performClick();
        }
        ScreenText.settle();
        // The dialog's tag is the class's toString, the class name prefixed with class, not
        // getName.
        DialogFragment converter = (DialogFragment) more.getSupportFragmentManager().findFragmentByTag(CurrencyConverterFragment.class.toString());
        View content = converter.getDialog().getWindow().getDecorView();
        // The first EditText in the dialog's content is the amount field.
        EditText amount = (EditText) ScreenText.shown(content, EditText.class);
        assertEquals("EUR", amount.getHint().toString());
        amount.setText("10");
        // Typing 10 must give 10 × 1.08 = 10.80 with a $ sign; the test polls because the result
        // may come after the text change.
        assertTrue(ScreenText.await(() -> ScreenText.shown(content, "10.80 $") != null));
    }
}
