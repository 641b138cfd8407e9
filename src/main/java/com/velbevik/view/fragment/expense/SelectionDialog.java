/*
 * Shows a translucent list dialog of expense categories or payment modes and hands the tapped item
 * back to its host. show stores the caller's key and the selected id as arguments. loadData reads
 * both, queries the matching table and builds RefItems, and createAdapter binds them to text rows
 * whose selected state marks the current choice. ItemHolder handles taps: it reports the item,
 * with the same key, to a SelectionListener parent fragment or activity and then dismisses.
 */
package com.velbevik.view.fragment.expense;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.expense.ExpenseDao;
import com.velbevik.expense.ExpenseSync;
import com.velbevik.expense.RefItem;
import com.velbevik.expense.TranslationModel;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.fragment.base.BaseListFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Lists the expense categories (key R.id.changeExpenseCategory) or the payment modes (any other
 * key) and reports the tapped one, with the key, to the parent fragment or else the activity.
 */
public class SelectionDialog extends BaseListFragment<ArrayList<RefItem>> {

    /**
     * The key both chooses what is listed and is echoed back to the listener, so one host can tell
     * which picker answered. Any dialog already shown under the class tag is closed first.
     */
    public static void show(final int key, final int selectedId, final FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, SelectionDialog.class.toString());

        final SelectionDialog frag = new SelectionDialog();
        frag.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        final Bundle args = new Bundle();
        args.putInt("key", key);
        args.putInt("selectedId", selectedId);
        frag.setArguments(args);
        frag.show(fragmentManager, SelectionDialog.class.toString());
    }

    @Override
    public ArrayList<RefItem> loadData() {
        final ArrayList<RefItem> items = new ArrayList<>();
        // Any key other than R.id.changeExpenseCategory lists payment modes.
        final boolean categories = getArguments().getInt("key") == R.id.changeExpenseCategory;
        final int selectedId = getArguments().getInt("selectedId");
        final Database db = DatabaseHelper.getInstance(getContext());
        try (Cursor cursor = categories ? queryCategories(db) : ExpenseDao.queryPaymentModes(db)) {
            while (cursor != null && cursor.moveToNext()) {
                // Both row readers receive selectedId along with the row. onBindViewHolder later
                // shows each item's isSelected as the label's selected state.
                items.add(categories ? ExpenseSync.readCategory(cursor, selectedId) : ExpenseSync.readPaymentMode(cursor, selectedId));
            }
        } catch (Exception e) {
            // A query or read error is logged, and the items read so far are returned.
            ErrorLogger.log(e, false);
        }
        return items;
    }

    /** The active categories, named in the user's language where a translation exists. */
    private static Cursor queryCategories(final Database db) {
        // The left join keeps categories that have no translation row. Grouping by ZIDMTRIP
        // returns one row per category, ordered by the name column. The two parameters bind the
        // translation model type and the user's language code.
        return db.rawQuery("select "
                + PoiSqlColumns.coalesceTwo("ZTRANSLATION.ZNAME", "ZEXPENSECATEGORIES.ZNAME") + " as ZEXPENSECATEGORIES_ZNAME,"
                + " ZEXPENSECATEGORIES.ZIDMTRIP as ZEXPENSECATEGORIES_ZIDMTRIP, ZEXPENSECATEGORIES.ZSYMBOL as ZEXPENSECATEGORIES_ZSYMBOL"
                + " from ZEXPENSECATEGORIES"
                + " left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZEXPENSECATEGORIES.ZIDMTRIP"
                + " and ZTRANSLATION.ZMODELTYPE=? and ZTRANSLATION.ZLANGUAGE=?"
                + " where ZEXPENSECATEGORIES.ZACTIVE=1 group by ZEXPENSECATEGORIES.ZIDMTRIP order by ZEXPENSECATEGORIES_ZNAME asc",
                new String[]{TranslationModel.EXPENSE_CATEGORIES.getName(), AppPreferences.getLanguageCode(db.context)});
    }

    @Override
    public RecyclerView.Adapter createAdapter(final ArrayList<RefItem> items) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // A null list shows no rows.
                return items != null ? items.size() : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                // Every holder gets the same list the adapter binds, so a click's position indexes
                // into it.
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_dialog_text_row, parent, false), items);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final RefItem item = items.get(position);
                final TextView label = ((ItemHolder) holder).label;
                label.setText(item.translatedName);
                // setSelected flags the current choice on the label.
                label.setSelected(item.isSelected);
            }
        };
    }

    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView label;
        private final ArrayList<RefItem> items;

        ItemHolder(final View itemView, final ArrayList<RefItem> items) {
            super(itemView);
            this.items = items;
            itemView.setOnClickListener(this);
            label = itemView.findViewById(R.id.itemBtn1);
            label.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor));
        }

        @Override
        public void onClick(final View v) {
            final int position = getAdapterPosition();
            // getAdapterPosition is negative while the holder has no position, for example during
            // removal. Such taps are ignored, as are taps after the activity is gone and taps at
            // positions outside the list.
            if (isActivityGone() || position < 0 || position >= items.size())
                return;
            final int key = getArguments().getInt("key");
            final RefItem item = items.get(position);
            // A parent fragment that implements SelectionListener takes precedence over the
            // activity. If neither implements it, the tap only closes the dialog.
            if (getParentFragment() instanceof SelectionListener)
                ((SelectionListener) getParentFragment()).onSelected(key, item);
            else if (getActivity() instanceof SelectionListener)
                ((SelectionListener) getActivity()).onSelected(key, item);
            dismiss();
        }
    }

    /**
     * The host of the dialog implements this; key is the value that was passed to show.
     */
    public interface SelectionListener {
        void onSelected(int key, RefItem newSelection);
    }
}
