/*
 * A full-screen dialog that edits the note text and the date and time of one picture, found by
 * file name either among journal images or in the general picture table. showEditor packs the file
 * name and the journal flag into the arguments, and onCreate reads them back. onViewCreated starts
 * a loader that fetches the Picture off the main thread, and onLoadFinished fills the fields or
 * closes the dialog if nothing was found. The date and time pickers write into the loaded Picture
 * through setDate. Save hands the note and date to whichever parent fragment or activity
 * implements OnNoteSavedListener, then dismisses.
 */
package com.velbevik.view.fragment.picture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.guide.Picture;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.component.police.BaseEditText;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.velbevik.view.fragment.base.TimePickerFragment;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.Calendar;

public class EditNoteFragment extends BaseDialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks, DateDialogs.DateChangeListener, TimePickerFragment.TimePickerCallback {
    /**
     * The picture's file name, used as the lookup key and passed unchanged to the save listener.
     */
    protected String fileName;
    private BaseEditText noteEdit;
    /**
     * Stays null until onLoadFinished runs; after that its dateMillis is the working value that the
     * pickers read and replace.
     */
    private Picture picture;
    private TextView dateView;
    private TextView timeView;
    /**
     * Picks the table the loader searches: journal images when true, ordinary pictures otherwise.
     */
    private boolean isJournalPicture;
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Implemented by the host that stores the edit. The parent fragment is checked before the
     * activity, and at most one of them is called.
     */
    public interface OnNoteSavedListener {
        void onNoteSaved(String fileName, String note, long date);
    }

    public static void showEditor(FragmentManager fragmentManager, String fileName, boolean isJournalPicture) {
        // Closes any editor already shown under the same tag, so only one stays open.
        BaseDialogFragment.dismissExisting(fragmentManager, EditNoteFragment.class.toString());

        EditNoteFragment fragment;
        fragment = new EditNoteFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onCreate.
        bundle.putString("KY_DATA", fileName);
        bundle.putBoolean("is_journal_picture", isJournalPicture);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, EditNoteFragment.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, fileName stays null and the flag stays false.
        if (arguments != null) {
            this.fileName = arguments.getString("KY_DATA");
            this.isJournalPicture = arguments.getBoolean("is_journal_picture");
        }
        // Medium date style and short time style in the device locale, both used by refreshLabels.
        this.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(this);
        view.findViewById(R.id.saveBtn).setOnClickListener(this);
        this.dateView = (TextView) view.findViewById(R.id.dateTV);
        this.timeView = (TextView) view.findViewById(R.id.timeTV);
        this.noteEdit = (BaseEditText) view.findViewById(R.id.noteET);
        ViewUtils.setupEditText(this.noteEdit);
        this.dateView.setOnClickListener(this);
        this.timeView.setOnClickListener(this);
        // Loader 0 delivers the Picture to onLoadFinished; the labels stay unset until then.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 means a load still pending no longer reports back to this editor.
        getLoaderManager().destroyLoader(0);
        this.fileName = null;
        this.noteEdit = null;
        this.picture = null;
        this.dateView = null;
        this.timeView = null;
        this.dateFormat = null;
        this.timeFormat = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_your_note_activity, container, false);
    }

    @Override
    public void onClick(View view) {
        int id;

        id = view.getId();
        switch (id) {
            case R.id.backBtn: {
                this.dismiss();
                break;
            }
            case R.id.dateTV: {
                long date;

                // A date of zero or less means none is set, so -1 is passed to the picker as the
                // no-date value.
                if (this.picture == null) {
                    return;
                }
                if (this.picture.dateMillis > 0L) {
                    date = this.picture.dateMillis;
                } else {
                    date = -1L;
                }

                Navigator.showDatePicker(false, date, this.getChildFragmentManager());
                return;
            }
            case R.id.saveBtn: {
                // A new note (no file name) needs text: the editor stays open and says so.
                if (this.fileName == null && StringUtils.isBlank(StringUtils.nullToEmpty(this.noteEdit.getText()))) {
                    ToastUtils.show(R.string.Write_a_note, getActivity());
                    return;
                }
                // If no picture has loaded yet, nothing is reported and the editor just closes.
                if (this.picture != null) {
                    if (this.getParentFragment() instanceof OnNoteSavedListener) {
                        ((EditNoteFragment.OnNoteSavedListener) this.getParentFragment()).onNoteSaved(this.fileName, StringUtils.nullToEmpty(this.noteEdit.getText()), DateUtils.shiftByOffset(this.picture.dateMillis, false));
                    } else if (this.getActivity() instanceof OnNoteSavedListener) {
                        ((EditNoteFragment.OnNoteSavedListener) this.getActivity()).onNoteSaved(this.fileName, StringUtils.nullToEmpty(this.noteEdit.getText()), DateUtils.shiftByOffset(this.picture.dateMillis, false));
                    }
                }

                // The dialog is dismissed even when neither the parent nor the activity is a
                // listener.
                this.dismiss();
                return;
            }
            case R.id.timeTV: {
                // With no date on the picture, the calendar keeps the current time, so the picker
                // opens at now. Fields 11 and 12 are hour of day and minute.
                if (this.picture == null) {
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                if (this.picture.dateMillis > 0L) {
                    calendar.setTimeInMillis(this.picture.dateMillis);
                }

                Navigator.showTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), this.getChildFragmentManager());
                return;
            }
            default:
                break;
        }
    }

    @Override
    public final Loader<Picture> onCreateLoader(int id, Bundle args) {
        // AsyncTaskLoader runs loadData on a background thread. Any exception is logged and
        // becomes a null result, which makes onLoadFinished close the dialog.
        return new AsyncTaskLoader(this.getActivity()) {
            @Override
            public final Object loadInBackground() {
                return loadData();
            }

            private Picture loadData() {
                try {
                    // No file name: a new journal note, dated now.
                    if (EditNoteFragment.this.fileName == null) {
                        Picture note = new Picture();
                        note.setDateRaw(System.currentTimeMillis());
                        return note;
                    }
                    if (EditNoteFragment.this.isJournalPicture) {
                        return JournalQueries.findByImageFileName(EditNoteFragment.this.fileName, DatabaseHelper.getInstance(EditNoteFragment.this.getContext()));
                    }
                    return Picture.findByFileName(DatabaseHelper.getInstance(EditNoteFragment.this.getContext()), EditNoteFragment.this.fileName);
                } catch (Exception ex) {
                    ErrorLogger.log(ex, false);
                    return null;
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // A started AsyncTaskLoader does not run on its own, so forceLoad is needed; once a
                // picture is loaded it is kept, so later starts leave the edits in place.
                if (EditNoteFragment.this.picture == null) {
                    this.forceLoad();
                }
            }
        };
    }

    @Override
    public final void onLoadFinished(Loader loader, final Object data) {
        Picture loaded = (Picture) data;

        // A result that arrives while the dialog is closing is dropped.
        if (this.isActivityGone()) {
            return;
        }

        // nothing to edit without a picture
        if (loaded == null) {
            this.dismiss();
            return;
        }

        this.picture = loaded;
        this.noteEdit.setText(StringUtils.nullToEmpty(loaded.caption));

        // For example, a dateMillis of 0 goes to refreshLabels(-1), which hides both labels.
        if (loaded.dateMillis > 0L) {
            refreshLabels(loaded.dateMillis);
            return;
        }
        refreshLabels(-1L);
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }

    @Override
    public final boolean onTimeSet(int hour, int minute, int requestCode) {
        // Ignored before the picture loads or while closing, yet true is still returned to the
        // picker.
        if (this.picture != null && !this.isActivityGone()) {
            Calendar calendar = Calendar.getInstance();
            // Keeps the picture's day and seconds. For example, 10:15 with a chosen 18:30 gives
            // 18:30 on the same day; with no date, the time is applied to today.
            if (this.picture.dateMillis > 0L) {
                calendar.setTimeInMillis(this.picture.dateMillis);
            }

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            this.setDate(calendar.getTimeInMillis());
        }

        return true;
    }

    @Override
    public final void onDateChanged(long time, boolean isTimeLess) {
        // keep the hour and minute already set on the picture
        if (this.picture != null && this.picture.dateMillis > 0L) {
            // Only the day comes from the picker. For example, a picture at 14:45 moved to a new
            // day stays at 14:45. With no existing date, the picker's value is used as it is.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.picture.dateMillis);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            time = calendar.getTimeInMillis();
        }

        this.setDate(time);
    }

    /**
     * Updates the picture first and then the labels; it needs picture to be loaded.
     */
    private void setDate(long date) {
        this.picture.setDateRaw(date);
        this.refreshLabels(date);
    }

    /**
     * Any value of zero or less hides both labels rather than showing a placeholder.
     */
    private void refreshLabels(long date) {
        if (date > 0L) {
            this.dateView.setText(this.dateFormat.format(date));
            this.timeView.setText(this.timeFormat.format(date));
            this.dateView.setVisibility(View.VISIBLE);
            this.timeView.setVisibility(View.VISIBLE);
        } else {
            this.dateView.setVisibility(View.GONE);
            this.timeView.setVisibility(View.GONE);
        }
    }
}
