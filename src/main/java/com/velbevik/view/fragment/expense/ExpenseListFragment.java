/*
 * Shows the current voyage's expenses in a full-screen dialog built in code, with a total line, an
 * Add button and a list. load runs a background task that may pull server data into the local
 * database, then reads the expenses and the home-currency total; its result refills the adapter
 * and the total line. New or edited expenses open ExpenseEditDialog on the child fragment manager,
 * and onExpenseSaved reloads. Deletions go through a confirmation dialog and reload too.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.expense.Expense;
import com.velbevik.expense.ExpenseSortField;
import com.velbevik.expense.ExpenseSync;
import com.velbevik.guide.Currency;
import com.velbevik.network.ExpenseApi;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main voyage's expenses (the mtrip://expense link): each with its category and amount, and their
 * total in the home currency. Add opens a new expense, a tap edits one, a long tap deletes it.
 */
public class ExpenseListFragment extends BaseDialogFragment implements ExpenseEditFragment.Listener {

    /**
     * Both fields are set in onCreateView and nulled in onDestroyView. Background results check
     * adapter for null to know whether the views still exist.
     */
    private ArrayAdapter<Expense> adapter;
    private TextView totalView;

    public static void show(FragmentManager fm) {
        BaseDialogFragment.dismissExisting(fm, ExpenseListFragment.class.toString());
        ExpenseListFragment dialog = new ExpenseListFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fm, ExpenseListFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        totalView = new TextView(context);
        Button add = new Button(context);
        add.setText(R.string.Add);
        // A null id is passed for a new expense. The child fragment manager makes this fragment
        // the edit dialog's parent fragment.
        add.setOnClickListener(v -> ExpenseEditDialog.show(null, getChildFragmentManager()));
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<Expense>(context, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Expense expense = getItem(position);
                // Each row shows the category name, the amount with two decimals and the currency
                // symbol. For example, 12.5 in category Food with symbol € gives "Food  12.50 €",
                // and the decimal mark follows the default locale.
                row.setText(String.format(Locale.getDefault(), "%s  %.2f %s", expense.category.translatedName,
                        expense.amount, expense.currency.symbol));
                return row;
            }
        };
        list.setAdapter(adapter);
        // Tapping a row opens the editor with that expense's local id.
        list.setOnItemClickListener((parent, view, position, id) ->
                ExpenseEditDialog.show(adapter.getItem(position).idLocal, getChildFragmentManager()));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(adapter.getItem(position));
            // Returning true consumes the long tap, so the item click does not also fire.
            return true;
        });
        layout.addView(totalView);
        layout.addView(add);
        // A height of 0 with weight 1 lets the list take whatever height the total line and the
        // button leave.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load();
    }

    @Override
    public void onExpenseSaved() {
        // This is the ExpenseEditFragment.Listener callback; it reloads so the saved change and
        // the new total appear.
        load();
    }

    private void confirmDelete(final Expense expense) {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.Delete)
                .setPositiveButton(R.string.Delete, (dialog, which) -> TaskRunner.execute(new BackgroundTask<Boolean>() {
                    @Override
                    protected Boolean compute() {
                        // Only an expense that has a server id is deleted on the server. The local
                        // row is deleted in either case, whatever the server call returned.
                        if (expense.serverId > 0) {
                            ExpenseApi.deleteExpense(expense.voyageId, expense.serverId, getContext());
                        }
                        return ExpenseSync.deleteExpense(DatabaseHelper.getInstance(getContext()), expense);
                    }

                    @Override
                    public void onResult(Boolean deleted) {
                        // Reloads only while the view exists, since onDestroyView clears adapter.
                        if (adapter != null) {
                            load();
                        }
                    }
                }))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Syncs the expenses with the server for a signed-in user (the server's expenses, categories and payment
     * modes come in, the phone's new and changed ones go out), then reads them and their total and shows them.
     */
    private void load() {
        // The application context is captured on the main thread before the task starts, and the
        // background work uses it throughout.
        final Context context = getContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Object[]>() {
            @Override
            protected Object[] compute() {
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                int userId = AppPreferences.getInstance(context).getAccount(context).id;
                int voyageId = AppSettings.getVoyageId();
                // The server is asked only when the user is signed in and a voyage id is set;
                // otherwise online is null.
                ApiResponse<String> online = AppPreferences.isLoggedIn(context) && voyageId > 0 ? ExpenseApi.fetchExpenses(voyageId, context) : null;
                if (ApiResponse.hasResult(online)) {
                    try {
                        // The import writes server data into the database before the query below,
                        // so the list reflects the merge.
                        ExpenseSync.importExpenses(db, new JSONObject(online.data), voyageId, userId, context);
                    } catch (JSONException e) {
                        // A malformed server reply is logged, and the local expenses are still
                        // listed.
                        ErrorLogger.log(e, false);
                    }
                }
                List<Expense> expenses = new ArrayList<>();
                // try-with-resources closes the cursor, and the null check makes a missing cursor
                // yield an empty list.
                try (Cursor cursor = ExpenseSync.queryExpenses(ExpenseSortField.DATE, userId, db)) {
                    while (cursor != null && cursor.moveToNext()) {
                        expenses.add(ExpenseSync.readExpense(cursor));
                    }
                }
                Currency home = Currency.getCurrentCurrency(db);
                // Without a home currency the total is 0, and the symbol shown below is empty.
                double total = home != null ? ExpenseSync.totalAmount(AppSettings.getVoyageId(), userId, home, db) : 0;
                // The result slots are 0 for the expense list, 1 for the total as a boxed Double
                // and 2 for the home currency or null. onResult casts them in this same order.
                return new Object[]{expenses, total, home};
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object[] result) {
                // If the view was destroyed (adapter is null) or there is no result, the screen is
                // left untouched.
                if (adapter == null || result == null) {
                    return;
                }
                adapter.clear();
                adapter.addAll((List<Expense>) result[0]);
                Currency home = (Currency) result[2];
                // For example, a total of 40 with home symbol € gives "Total: 40.00 €", with the
                // label taken from R.string.Total.
                totalView.setText(String.format(Locale.getDefault(), "%s: %.2f %s", getString(R.string.Total),
                        (Double) result[1], home != null ? home.symbol : ""));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing these before the superclass call marks the view as gone for any task still
        // running.
        adapter = null;
        totalView = null;
        super.onDestroyView();
    }
}
