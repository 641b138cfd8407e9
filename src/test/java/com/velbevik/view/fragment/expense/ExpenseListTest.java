/*
 * Drives the expense list of a signed-in traveller's voyage 201 through its screens under
 * Robolectric and checks what the list shows and what the server holds. The test opens the list
 * from a deep link. Each step then taps a control and waits on ScreenText until the screen or the
 * server reaches the expected state. The helpers dialogView, pick and fill find fragments by the
 * tag their class's toString gives and work the expense form. The last part blocks the task queue
 * with a latch, to check that a delete begun before the list is closed still reaches the server
 * and logs no error.
 */
package com.velbevik.view.fragment.expense;

import com.velbevik.view.travel.VoyageHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.view.ScreenText;
import com.velbevik.view.ServerStandIn;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

/** A loaded voyage's expenses: added in two currencies, totalled in the home currency, edited and deleted, and synced with the server. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseListTest {

    /**
     * A fresh rule runs for each test, and its url is the base that serverExpenses reads from.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /**
     * Returns the view to search for a fragment added under its class's toString tag: the decor
     * view of its dialog window when it is a DialogFragment showing a dialog, or else the
     * fragment's own view. It returns null while no such fragment exists or it has no view yet, so
     * callers can poll it inside ScreenText.await.
     */
    private static View dialogView(FragmentManager fm, Class<?> type) {
        Fragment fragment = fm.findFragmentByTag(type.toString());
        Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
        return dialog != null ? dialog.getWindow().getDecorView() : fragment != null ? fragment.getView() : null;
    }

    /** Taps the row of a picker that the form opens, found by its text. */
    private static void pick(FragmentManager fm, Class<?> picker, String text) {
        // The picker may not be attached yet when the control that opens it has just been clicked,
        // so this waits until it shows a view with the text. The text also serves as the failure
        // message.
        assertTrue(text, ScreenText.await(() -> dialogView(fm, picker) != null && ScreenText.shown(dialogView(fm, picker), text) != null));
        // The click goes to the view ScreenText.clickable returns for the matched text, not to the
        // text view itself.
        ScreenText.clickable(ScreenText.shown(dialogView(fm, picker), text)).performClick();
        ScreenText.settle();
    }

    /** Fills the expense form that the list opened and saves it. */
    private static void fill(ExpenseListFragment list, String amount, String currency) {
        FragmentManager dialogs = list.getChildFragmentManager();
        // The form is a child of ExpenseEditDialog, which the list adds to its own child manager;
        // waiting for the dialog's view covers the time the list takes to add it.
        assertTrue(ScreenText.await(() -> dialogView(dialogs, ExpenseEditDialog.class) != null));
        ExpenseEditDialog dialog = (ExpenseEditDialog) dialogs.findFragmentByTag(ExpenseEditDialog.class.toString());
        ExpenseEditFragment form = (ExpenseEditFragment) dialog.getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
        // The amount is typed only once the form has its expense, because the category check below
        // dereferences form.expense.
        assertTrue(ScreenText.await(() -> form.getView() != null && form.expense != null));
        View view = form.getView();
        ((EditText) ScreenText.shown(view.findViewById(R.id.amountET), EditText.class)).setText(amount);
        // A null currency leaves the one the form already has: the home currency for the first new
        // expense, and the saved euro for the edit further down.
        if (currency != null) {
            view.findViewById(R.id.currencyBtn).performClick();
            pick(form.getChildFragmentManager(), CurrencyPickerDialog.class, currency);
        }
        // Food and Cash are picked only for an expense without a saved category (null, or an id of
        // zero or less), as new ones are. An edited expense keeps its category and payment method,
        // so its form is saved with the amount alone.
        if (form.expense.category == null || form.expense.category.id <= 0) {
            view.findViewById(R.id.changeExpenseCategory).performClick();
            pick(form.getChildFragmentManager(), SelectionDialog.class, "Food");
            view.findViewById(R.id.changePaymentMethod).performClick();
            pick(form.getChildFragmentManager(), SelectionDialog.class, "Cash");
        }
        // The save button belongs to the dialog, not the form. The wait after it ends only when
        // the dialog has removed itself, so the next step sees the list as it is after the save.
        dialog.getView().findViewById(R.id.waitingValidationBtn).performClick();
        assertTrue(ScreenText.await(() -> dialogs.findFragmentByTag(ExpenseEditDialog.class.toString()) == null));
    }

    /**
     * Reads voyage 201's expenses straight from the server as JSON with an "expense" array. The \A
     * delimiter makes next() return the whole body, and any read or parse failure is rethrown as
     * an AssertionError.
     */
    private JSONArray serverExpenses() {
        try (Scanner in = new Scanner(new URL(server.url + "/voyages/201/expenses").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("expense");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void expensesAreAddedTotalledEditedAndDeleted() throws Exception {
        // the home currency chosen in the settings is the dollar
        com.velbevik.tools.AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("currencyKey", "USD");
        com.velbevik.tools.AppSettings.reset();
        // a signed-in traveller whose voyage is loaded; the expense categories and payment modes come from the server
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Voyage 201 becomes the main voyage, which is also the one serverExpenses reads.
        VoyageHome.signIn();
        VoyageQueries.setMainVoyage(201, db);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mtrip://expense"));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        link.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        FragmentActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class, link).setup().get();
        // screen is whatever dialogView returns for the list fragment; rows and the totals are
        // searched in it.
        assertTrue(ScreenText.await(() -> dialogView(voyage.getSupportFragmentManager(), ExpenseListFragment.class) != null));
        ExpenseListFragment list = (ExpenseListFragment) voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString());
        View screen = dialogView(voyage.getSupportFragmentManager(), ExpenseListFragment.class);
        ListView rows = (ListView) ScreenText.shown(screen, ListView.class);

        // 12 dollars (the home currency) and 10 euros: 10.80 dollars
        ScreenText.shown(screen, "Add").performClick();
        fill(list, "12", null);
        ScreenText.shown(screen, "Add").performClick();
        fill(list, "10", "Euro - EUR (€)");
        // 12 + 10.80 = 22.80, so each euro counts as 1.08 dollars in the total.
        assertTrue(ScreenText.await(() -> rows.getCount() == 2 && ScreenText.shown(screen, "Total: 22.80 $") != null));

        // the euro expense becomes 20 euros (a second later: the server keeps the time of a change to the second)
        Thread.sleep(1000);
        // The row holding the euro expense is read from the list rather than assumed: index 0 when
        // row 0's currency is EUR, else 1. The dollar row is then 1 - euros.
        int euros = ((com.velbevik.expense.Expense) rows.getItemAtPosition(0)).currency.name.equals("EUR") ? 0 : 1;
        // An item click opens the same form, this time for the existing expense.
        rows.performItemClick(null, euros, 0);
        fill(list, "20", null);
        // 20 euros at 1.08 make 21.60, and with the 12 dollars the total is 33.60.
        assertTrue(ScreenText.await(() -> rows.getCount() == 2 && ScreenText.shown(screen, "Total: 33.60 $") != null));

        // the dollar expense is deleted
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1 - euros, 0);
        // Settling lets the confirmation dialog raised by the long click appear, so ShadowDialog
        // reports it as the latest; its positive button confirms the delete.
        ScreenText.settle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the 20 euros remain, shown as 21.60 dollars.
        assertTrue(ScreenText.await(() -> rows.getCount() == 1 && ScreenText.shown(screen, "Total: 21.60 $") != null));

        // the server holds the 20 euros alone
        assertTrue(ScreenText.await(() -> serverExpenses().length() == 1));
        // The server keeps the amount in the expense's own currency, 20, not the 21.60 dollars the
        // list shows.
        assertEquals(20, serverExpenses().getJSONObject(0).getDouble("amount"), 0);

        // the last one is deleted while other work holds the queue, and the list is closed before the delete is done
        CountDownLatch busy = new CountDownLatch(1);
        // This task waits on the latch. While it runs, the delete queued after it cannot start, so
        // the list can be dismissed with that delete still pending.
        TaskRunner.execute(new BackgroundTask<Void>() {
            @Override
            protected Void compute() throws Exception {
                busy.await();
                return null;
            }
        });
        // Row 0 is now the only expense, the 20 euros.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ScreenText.settle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenText.settle();
        // Closing the list here means the delete's result comes back after its fragment is gone.
        list.dismiss();
        ScreenText.settle();
        // a task queued behind the delete tells when its result has been handed back
        boolean[] deleted = {false};
        TaskRunner.execute(new BackgroundTask<Void>() {
            @Override
            protected Void compute() {
                return null;
            }

            @Override
            public void onResult(Void result) {
                deleted[0] = true;
            }
        });
        // Logs are cleared before the latch opens, so the final check sees only what the delete
        // and its late result logged.
        ShadowLog.clear();
        // Releasing the latch lets the blocking task end and the queued delete run.
        busy.countDown();
        assertTrue(ScreenText.await(() -> deleted[0]));
        assertEquals(0, serverExpenses().length());
        // An empty ErrorLogger tag means the delete's result was handled without an error even
        // though the list had been dismissed.
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
    }
}
