/*
 * Started by the fragment's swipe refresh once the user is logged in, this task asks off the main
 * thread whether any journal can be synced. If none can, it stops the spinner and opens the sync
 * dialog; otherwise it hands back to the fragment to recheck the connection and load.
 */
package com.velbevik.view.fragment.journal.list;

import com.velbevik.async.BackgroundTask;
import com.velbevik.guide.Journal;
import com.velbevik.view.fragment.journal.list.dialog.JournalSyncDialog;

final class ConnectionCheckTask extends BackgroundTask {
    final JournalListFragment fragment;

    public ConnectionCheckTask(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object compute() throws Exception {
        return Journal.hasSyncableJournal(fragment.getContext());
    }

    @Override
    public void onResult(Object result) {
        boolean synchable = (Boolean) result;
        if (!synchable) {
            fragment.refreshLayout.setRefreshing(false);
            JournalSyncDialog.show(
                    fragment.getChildFragmentManager());
        } else {
            fragment.checkConnectionAndLoad();
        }
    }
}
