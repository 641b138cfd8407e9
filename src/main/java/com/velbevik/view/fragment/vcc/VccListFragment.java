/*
 * Lists transport segments read from the database in a dialog. When the load returns exactly one
 * segment, the list is skipped and that segment is picked at once. A chosen segment goes to the
 * parent fragment, or else to the activity, through SelectionListener. Tapping a row logs an
 * analytics event, reports the item and closes the dialog. The date format is built in onCreate,
 * used by every row's bind, and cleared in onDestroy.
 */
package com.velbevik.view.fragment.vcc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.DestinationQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseInfoDialog;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.travel.voyage.VoyageAdapter;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class VccListFragment extends BaseInfoDialog {
    private DateFormat dateFormat;

    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        ArrayList<VccListFragment.VccItem> items = (ArrayList<VccListFragment.VccItem>) result;
        // Results that arrive after the list view is gone or the fragment is detached are dropped.
        if (recyclerView != null && !isActivityGone()) {
            // A null or empty result, or two or more items, goes to the base class to be shown as
            // a list.
            if (items != null && items.size() == 1) {
                // With one item no list is shown; the item is reported and the dialog closes.
                notifySelected(items.get(0));
                dismiss();
            } else
                super.onLoadFinished(loader, result);
        }
    }

    public static void showDialog(FragmentManager fm) {
        BaseDialogFragment.dismissExisting(fm, VccListFragment.class.toString());

        VccListFragment df = new VccListFragment();
        df.setArguments(new Bundle());

        df.show(fm, VccListFragment.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormatUtils.getDateFormat(getContext());
    }

    @Override
    public final ArrayList<VccItem> getItems() {
        return DestinationQueries.queryTransportSegments(DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFormat = null;
    }

    private void notifySelected(VccItem item) {
        // The parent fragment is checked before the activity. If neither implements
        // SelectionListener, the selection is silently ignored.
        if (getParentFragment() instanceof SelectionListener) {
            SelectionListener listener = (SelectionListener) getParentFragment();
            listener.onItemSelected(item);
        } else if (getActivity() instanceof SelectionListener) {
            SelectionListener listener = (SelectionListener) getActivity();
            listener.onItemSelected(item);
        }
    }

    @Override
    public final BaseInfoDialog.DataViewHolder createViewHolder(final ViewGroup parent, int viewType) {
        return new VccViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_vcc_item, parent, false));
    }

    /**
     * The code is passed to the base item and also kept in this class's own field.
     */
    public final static class VccItem extends BaseInfoDialog.BaseListItem {
        public String type;
        public String title;
        public long startTime;
        public long endTime;
        public int code;
        public String textKey;

        public VccItem(String type, String title, long startTime, long endTime, int code, String textKey) {
            super(code);
            this.type = type;
            this.title = title;
            this.startTime = startTime;
            this.endTime = endTime;
            this.code = code;
            this.textKey = textKey;
        }
    }

    public interface SelectionListener {
        void onItemSelected(VccItem item);
    }

    final class VccViewHolder extends BaseInfoDialog.DataViewHolder implements View.OnClickListener {
        VccItem item;
        public TextView iconView, titleView, dateView;

        @Override
        public final void bind(Object item) {
            VccItem vccItem = (VccItem) item;
            if (vccItem != null) {
                this.item = vccItem;

                titleView.setText(vccItem.title);
                // Accommodation rows always translate the fixed key "accommodation"; every other
                // type translates its own textKey.
                iconView.setText("accommodation".equals(vccItem.type) ? ToastUtils.translateKey("accommodation") : ToastUtils.translateKey(vccItem.textKey));

                long start = vccItem.startTime;
                long end = vccItem.endTime;
                // A range is shown only when both times are set and they differ. For example,
                // start=end=5000 falls through to the single-date branch, and start=0 clears
                // dateView.
                if (start > 0 && end > 0 && start != end) {
                    VoyageAdapter.setDateRange(start, end, dateFormat, dateView);
                } else if (start > 0) {
                    dateView.setText(VoyageAdapter.formatDate(start, dateFormat));
                } else {
                    dateView.setText(null);
                }
            }
        }

        public VccViewHolder(View itemView) {
            super(itemView);
            // The holder is its own click listener, and the click reads whichever item was bound
            // last.
            itemView.setOnClickListener(this);

            iconView = (TextView) (itemView.findViewById(R.id.iconITV));
            titleView = (TextView) (itemView.findViewById(R.id.titleTV));
            dateView = (TextView) (itemView.findViewById(R.id.dateTV));
        }

        @Override
        public final void onClick(View v) {
            // A tap before any bind has nothing to report.
            if (item == null)
                return;

            // For example, type "accommodation" logs the event "vcc-accommodation".
            String event = "vcc-" + item.type;
            Analytics.logEvent(event);

            notifySelected(item);
            dismiss();
        }
    }
}
