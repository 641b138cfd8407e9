package com.velbevik.view.agenda;

import com.velbevik.calendar.AgendaItem;
import com.velbevik.view.fragment.base.adapter.ItemInfo;

/**
 * Opens the event dialog for the agenda row the user tapped in AgendaListDialog.
 */
final class AgendaRowCallback implements ItemInfo<AgendaItem> {
    private final AgendaListDialog dialog;

    AgendaRowCallback(AgendaListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AgendaItem item) {
        if (item != null) {
            AgendaListDialog.openAgenda(dialog, item);
        }
    }
}
