package com.velbevik.view.fragment.journal.list.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.picture.PictureFragment;
import com.runawaytrips.guides.alicante.R;

/**
 * Shows a journal entry's text with its date and lets the user change the text. A saved change
 * marks the entry unsynced, and the host (a PictureFragment.DeleteCallback) reloads its list.
 */
public class EntryDetailDialog extends BaseDialogFragment {
    private static final String KEY_ENTRY = "KY_JEIDLOCAL1";

    private TextView dateView;
    private EditText textView;
    private TripLocation entry;

    public static void show(String entryIdLocal, FragmentManager fragmentManager) {
        dismissExisting(fragmentManager, EntryDetailDialog.class.toString());
        EntryDetailDialog dialog = new EntryDetailDialog();
        Bundle args = new Bundle();
        args.putString(KEY_ENTRY, entryIdLocal);
        dialog.setArguments(args);
        dialog.show(fragmentManager, EntryDetailDialog.class.toString());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.journal_entry_detail_dialog, container, false);
        dateView = view.findViewById(R.id.entryDateTV);
        textView = view.findViewById(R.id.entryTextET);
        view.findViewById(R.id.entryCancelBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.entrySaveBtn).setOnClickListener(v -> save());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final android.content.Context context = view.getContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<TripLocation>() {
            @Override
            protected TripLocation compute() {
                return loadEntry(context);
            }

            @Override
            public void onResult(TripLocation result) {
                if (isActivityGone() || textView == null) {
                    return;
                }
                if (result == null) {
                    dismiss();
                    return;
                }
                entry = result;
                if (result.createdAt > 0) {
                    dateView.setText(DateFormatUtils.getDateFormat(getContext()).format(result.createdAt));
                }
                textView.setText(result.notes);
            }
        });
    }

    /** The entry shown, read off the main thread; null closes the dialog. */
    protected TripLocation loadEntry(android.content.Context context) {
        return JournalQueries.findByLocalId(getArguments().getString(KEY_ENTRY), DatabaseHelper.getInstance(context));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dateView = null;
        textView = null;
    }

    private void save() {
        if (entry == null || textView == null) {
            return;
        }
        final String entryId = entry.uniqueKey;
        final String text = textView.getText().toString();
        // findByLocalId shifted the stored time for display; it is stored unshifted again
        final long time = DateUtils.shiftByOffset(entry.createdAt, false);
        final PictureFragment.DeleteCallback host = getParentFragment() instanceof PictureFragment.DeleteCallback
                ? (PictureFragment.DeleteCallback) getParentFragment()
                : getActivity() instanceof PictureFragment.DeleteCallback ? (PictureFragment.DeleteCallback) getActivity() : null;
        final android.content.Context context = requireContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                return JournalQueries.updateNoteText(entryId, text, time, DatabaseHelper.getInstance(context));
            }

            @Override
            public void onResult(Boolean saved) {
                if (Boolean.TRUE.equals(saved) && host != null) {
                    host.onDeleted();
                }
            }
        });
        dismiss();
    }
}
