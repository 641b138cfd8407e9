package com.velbevik.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.fragment.picture.EditNoteFragment;
import com.velbevik.view.guide.GuideActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The travel journal: notes, photos and videos are added and listed under their day. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    /** Opens the journal as the trip screen's journal icon does, and gives its list. */
    static JournalListFragment openJournal(GuideActivity home) {
        JournalDialogLauncher.show(home.getSupportFragmentManager());
        ScreenText.settle();
        Fragment launcher = home.getSupportFragmentManager().findFragmentByTag(JournalDialogLauncher.class.toString());
        Fragment main = launcher.getChildFragmentManager().findFragmentById(R.id.journalDialogContainer);
        return (JournalListFragment) main.getChildFragmentManager().findFragmentById(R.id.journalListContainer);
    }

    /** The visible texts under a view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static RecyclerView rows(JournalListFragment list) {
        return list.getView().findViewById(R.id.recyclerViewList);
    }

    @Test
    public void aNoteIsListedUnderItsDayAndAnEmptyOneIsRefused() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = openJournal(home);
        list.getView().findViewById(R.id.fabMainBtn).performClick();
        list.getView().findViewById(R.id.fabWriteNoteTitleTV).performClick();
        FragmentManager fm = list.getChildFragmentManager();
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(EditNoteFragment.class.toString()) != null
                && fm.findFragmentByTag(EditNoteFragment.class.toString()).getView().findViewById(R.id.dateTV).getVisibility() == View.VISIBLE));
        EditNoteFragment editor = (EditNoteFragment) fm.findFragmentByTag(EditNoteFragment.class.toString());

        editor.getView().findViewById(R.id.saveBtn).performClick();
        assertEquals("Write a note", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isAdded());

        ((EditText) editor.getView().findViewById(R.id.noteET)).setText("Tapas by the harbour");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        assertTrue(ScreenText.await(() -> texts(rows(list)).contains("Tapas by the harbour")));
        JournalAdapter adapter = (JournalAdapter) rows(list).getAdapter();
        assertEquals(2, adapter.getEntry(0).viewType);
        assertEquals(DateFormatUtils.getDateFormat(home).format(System.currentTimeMillis()), adapter.getEntry(0).sectionKey);
    }

    /** The first row of the given view type, or null. */
    static TripLocation entryOfType(JournalListFragment list, int viewType) {
        JournalAdapter adapter = (JournalAdapter) rows(list).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getEntry(i).viewType == viewType) {
                return JournalQueries.findByLocalId(adapter.getEntry(i).idLocal, DatabaseHelper.getInstance(list.getContext()));
            }
        }
        return null;
    }

    /** Answers the picker that the journal's add menu item opened with the file. */
    static void pick(GuideActivity home, JournalListFragment list, int menuItem, File file) {
        list.getView().findViewById(R.id.fabMainBtn).performClick();
        list.getView().findViewById(menuItem).performClick();
        Intent picker = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPhotoIsListedWithItsPositionAndAVideoToo() throws Exception {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = openJournal(home);
        File photo = new File(home.getCacheDir(), "harbour.jpg");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setLatLong(38.3452, -0.4810);
        exif.saveAttributes();

        pick(home, list, R.id.fabFromAlbumTitleTV, photo);
        assertTrue(ScreenText.await(() -> entryOfType(list, 1) != null));
        TripLocation picture = entryOfType(list, 1);
        assertEquals(38.3452, picture.getLatitude(), 0.001);
        assertEquals(-0.4810, picture.getLongitude(), 0.001);
        assertTrue(new File(home.getFilesDir(), "images/" + picture.imagePath).exists());

        File clip = new File(home.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        pick(home, list, R.id.fabTakeVideoTitleTV, clip);
        assertTrue(ScreenText.await(() -> entryOfType(list, 7) != null));
        assertTrue(texts(rows(list)).contains("Play"));
    }
}
