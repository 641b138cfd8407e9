package com.velbevik.view.fragment.journal.list.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.view.fragment.journal.model.JournalEntry;

import java.util.ArrayList;

/**
 * The entries of the main journal for the journal list, loaded off the main thread; entries
 * delivers each new list.
 */
public class JournalViewModel extends AndroidViewModel {
    public final MutableLiveData<ArrayList<JournalEntry>> entries = new MutableLiveData<>();

    public JournalViewModel(Application application) {
        super(application);
    }

    /** Reloads the entries, marked for the edit mode given. */
    public void loadEntries(final boolean editMode) {
        TaskRunner.execute(new BackgroundTask<ArrayList<JournalEntry>>() {
            @Override
            protected ArrayList<JournalEntry> compute() {
                Application application = getApplication();
                return JournalQueries.loadFragmentItems(editMode, DatabaseHelper.getInstance(application), application);
            }

            @Override
            public void onResult(ArrayList<JournalEntry> result) {
                entries.setValue(result);
            }
        });
    }
}
