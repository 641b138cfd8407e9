/*
 * Full-screen dialog that lists the device's calendars from CalendarQuery; each row opens
 * AgendaEventDialog for the same start and end times this dialog was shown with. Loading is gated
 * on a permission check in reload. Request code 794 links the permission prompt, its confirm and
 * cancel callbacks and the activity result back to reloading or dismissing. When an event is
 * added, the hosting fragment or activity is told and the dialog closes.
 */
package com.velbevik.view.agenda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.offline.dialog.FragmentDialogHelper;
import com.velbevik.calendar.AgendaItem;
import com.velbevik.calendar.CalendarQuery;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.view.RecyclerDialog;
import com.velbevik.view.fragment.base.adapter.ItemInfo;
import com.velbevik.view.fragment.base.adapter.BaseListAdapter;
import com.velbevik.view.fragment.base.adapter.BaseViewHolder;
import com.velbevik.view.fragment.travel.additem.AddTravelItemFragment.SaveCallback;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class AgendaListDialog extends RecyclerDialog implements AgendaEventDialog.AgendaNavigatorListener {

    long dtStart;
    long dtEnd;

    public static void show(long dtStart, long dtEnd, FragmentManager supportFragmentManager) {
        // The class's toString serves as the fragment tag both here and in the show call below.
        dismissExisting(supportFragmentManager, AgendaListDialog.class.toString());
        final AgendaListDialog agendaListDialog = new AgendaListDialog();
        agendaListDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        final Bundle args = new Bundle();
        // The range travels as arguments, so it survives the fragment being recreated.
        args.putLong("dtstart", dtStart);
        args.putLong("dtend", dtEnd);
        agendaListDialog.setArguments(args);
        agendaListDialog.show(supportFragmentManager, AgendaListDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // Without arguments, both times stay 0.
        if ((bundle = getArguments()) != null) {
            this.dtStart = bundle.getLong("dtstart");
            this.dtEnd = bundle.getLong("dtend");
        }
    }

    @Override
    public final void onDialogAction(int requestCode, String data, Object extra) {
        super.onDialogAction(requestCode, data, extra);
        // Confirming the permission prompt loads through the parent's reload, skipping this
        // class's permission check.
        if (requestCode == 794) {
            super.reload();
        }
    }

    @Override
    public final void onDialogCancel(int requestCode, String data, Object extra) {
        super.onDialogCancel(requestCode, data, extra);
        // Cancelling the permission prompt closes the list.
        if (requestCode == 794) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
    }

    // Asks for the calendar permission before loading the agendas.
    @Override
    public final void reload() {
        if (!PermissionUtils.isGranted(this)) {
            // Nothing loads until permission is granted; the prompt carries request code 794,
            // which the callbacks in this class check.
            FragmentDialogHelper.showRequest(794, getChildFragmentManager(), getContext());
        } else {
            super.reload();
        }
    }

    @Override
    public final ArrayList<AgendaItem> getItems() {
        // Each load queries the calendars again.
        return CalendarQuery.queryCalendars(this.getContext());
    }

    // Opens the event dialog for the chosen agenda with this dialog's time range.
    static void openAgenda(AgendaListDialog dialog, AgendaItem item) {
        // The event dialog is a child of this one and uses its stored start and end times.
        AgendaEventDialog.show(item.id, dialog.dtStart, dialog.dtEnd, dialog.getChildFragmentManager());
    }

    @Override
    public final int getLayoutId() {
        return R.layout.agenda_list_dialog;
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object items) {
        // Rows are agenda_row views wrapped in AgendaViewHolder, and taps go through an
        // AgendaRowCallback bound to this dialog.
        return new BaseListAdapter((ArrayList<AgendaItem>)items, new AgendaRowCallback(this)) {

            @Override
            public final BaseViewHolder createViewHolder(final ViewGroup viewGroup, final int viewType, final ItemInfo agendaRowListener) {
                return new AgendaViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.agenda_row, viewGroup, false),
                        agendaRowListener);
            }
        };
    }

    public final void onDialogResult(int requestCode, String tag, Object data) {
        // Results for request codes 790 or 794 close the list.
        if (requestCode == 790 || requestCode == 794) {
            dismiss();
        }
    }

    @Override
    public final void onEventAdded() {
        // The parent fragment is preferred over the activity, only one of them is told, and the
        // dialog closes even if neither implements TravelPlanCallback.
        if (this.getParentFragment() instanceof SaveCallback) {
            ((SaveCallback)this.getParentFragment()).onSaveFinished();
        } else if (this.getActivity() instanceof SaveCallback) {
            ((SaveCallback)this.getActivity()).onSaveFinished();
        }
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from an activity started with 794 runs reload, which checks the permission
        // again.
        if (requestCode == 794) {
            reload();
        }
    }

    static final class AgendaViewHolder extends BaseViewHolder {
        private final TextView nameView;
        private final TextView colorView;

        public AgendaViewHolder(View retView, ItemInfo agendaRowAction) {
            super(retView, agendaRowAction);
            this.nameView = retView.findViewById(R.id.agendaNameTV);
            this.colorView = retView.findViewById(R.id.agendaColorTV);
        }

        @Override
        public final void bind(Object data) {
            AgendaItem item = (AgendaItem) data;
            super.bind(item);
            this.nameView.setText(item.name);
            // The agenda colour is applied as the text colour of the colour view.
            this.colorView.setTextColor(item.color);
        }
    }
}
