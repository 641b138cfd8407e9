/*
 * Loads the expense being edited in the background and then fills the fragment's form with it.
 * compute looks the expense up by the local id in the KY_DATA argument. If none is found, it
 * builds a new expense from the category and payment ids stored in the session preferences, then
 * fills in a missing currency and date. onResult writes the values into the views through the
 * fragment's show methods, notifies the host and starts the thumbnail load.
 */
package com.velbevik.view.fragment.expense;

import com.velbevik.async.BackgroundTask;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Currency;
import com.velbevik.expense.Expense;
import com.velbevik.expense.ExpenseSync;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Tracer;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;

final class LoadTask extends BackgroundTask {
    final ExpenseEditFragment fragment;

    LoadTask(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object expense) {
        // Returns early once the activity is gone, because onDestroy may already have cleared the
        // views.
        if (fragment.isActivityGone())
            return;
        if (expense != null) {
            fragment.expense = (Expense) expense;

            // An amount of zero or less counts as unset: the field stays empty and the keyboard
            // opens for input.
            if (fragment.expense.amount > 0) {
                fragment.amountField.setValue(((Double) fragment.expense.amount).toString());

            } else {
                ViewUtils.showKeyboard(fragment.amountField.getEditText());
            }

            fragment.noteField.setValue(fragment.expense.note);
            fragment.vendorField.setValue(fragment.expense.vendor);
            fragment.noteField.setValue(fragment.expense.note);

            if (((Expense) expense).date != null) {
                fragment.onDateChanged(((Expense) expense).date.getTime(), false);
            }

            fragment.showCurrency(((Expense) expense).currency);
            fragment.showSelection(R.id.changePaymentMethod, ((Expense) expense).paymentMode);
            fragment.showSelection(R.id.changeExpenseCategory, ((Expense) expense).category);

            fragment.notifyHostLoaded();
            fragment.updateThumbnail(((Expense) expense));
        }
    }

    @Override
    public final Object compute() throws Exception {
        getClass().getName();
        new Tracer();

        DatabaseHelper helper = DatabaseHelper.getInstance(fragment.getContext());
        Expense result = ExpenseSync.findExpenseByLocalId(fragment.getArguments().getString("KY_DATA"), helper);

        AppPreferences settings = ((BaseMtripActivity) fragment.getActivity()).getSessionHelper();
        if (result == null) {
            // For a new expense, the values stored under currencyKey3 and currencyKey2 are passed,
            // each defaulting to 0. voyageId and pendingFlag are then set from the current voyage
            // and account.
            result = ExpenseSync.loadTranslatedRefs(helper, settings.getInt("currencyKey3", 0), settings.getInt("currencyKey2", 0));
            result.voyageId = AppSettings.getVoyageId();
            result.pendingFlag = settings.getAccount(fragment.getContext()).id;
        }

        if (result.currency == null) {
            // The currency falls back in order: first the id stored under currencyKey1, if it is
            // positive and found; otherwise loadCurrencyFromPrefs.
            int id = settings.getInt("currencyKey1", 0);
            if (id > 0)
                result.currency = Currency.findById(id, helper);
            if (result.currency == null)
                result.currency = Currency.loadCurrencyFromPrefs(helper);
        }

        if (result.date == null) {
            // A missing date defaults to now, so the date row is filled and passes
            // SaveTask.canStart.
            result.date = new Date();
        }

        return result;
    }
}
