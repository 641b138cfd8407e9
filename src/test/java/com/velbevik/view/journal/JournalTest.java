/*
 * Exercises the travel journal through its UI under Robolectric. It adds notes from the add menu,
 * answers the photo and video pickers with files built in the cache directory, and follows entries
 * into the album, map picker, postcard and delete flows. The static helpers find the journal list
 * nested inside its launcher dialog, read visible row texts, look up adapter entries and their
 * database records, and lay the RecyclerView out so a row can be tapped. Most checks go through
 * ScreenText.await, because the list fills after the action that adds to it.
 */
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
import com.velbevik.offline.FileStorage;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.JournalQueries;
import com.velbevik.location2.TripLocation;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.view.ScreenText;
import com.velbevik.view.fragment.journal.JournalDialogLauncher;
import com.velbevik.view.fragment.journal.JournalVideoActivity;
import com.velbevik.view.fragment.journal.list.JournalListFragment;
import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.dialog.ShareDialog;
import com.velbevik.view.fragment.base.ConfirmDialog;
import com.velbevik.view.fragment.journal.album.AlbumDialogFragment;
import com.velbevik.view.fragment.journal.album.AlbumVideoDialogFragment;
import com.velbevik.view.fragment.journal.album.AlbumVideoFragment;
import com.velbevik.view.fragment.picture.EditNoteFragment;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The travel journal: notes, photos and videos are added and listed under their day. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    /** Opens the journal as the trip screen's journal icon does, and gives its list. */
    static JournalListFragment openJournal(GuideActivity home) {
        // The list sits three fragments deep: the launcher dialog, its child in
        // journalDialogContainer, and that child's list in journalListContainer. settle runs
        // before the lookups so the launcher's transaction is done; a lookup that finds nothing
        // gives null, and the next line then throws.
        JournalDialogLauncher.show(home.getSupportFragmentManager());
        ScreenText.settle();
        Fragment launcher = home.getSupportFragmentManager().findFragmentByTag(JournalDialogLauncher.class.toString());
        Fragment main = launcher.getChildFragmentManager().findFragmentById(R.id.journalDialogContainer);
        return (JournalListFragment) main.getChildFragmentManager().findFragmentById(R.id.journalListContainer);
    }

    /** The visible texts under a view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view adds nothing, and neither does anything below it, since its
        // children are never visited. For a row whose title shows and whose date is gone, the
        // result holds only the title.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty text views are skipped, so no blank strings appear, and texts come out in
        // depth-first order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a view that is not a group loops zero
        // times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static RecyclerView rows(JournalListFragment list) {
        return list.getView().findViewById(R.id.recyclerViewList);
    }

    /** The journal's "write a note" action, from its add button: the note's editor, once shown. */
    static EditNoteFragment writeNote(JournalListFragment list) {
        list.getView().findViewById(R.id.fabMainBtn).performClick();
        list.getView().findViewById(R.id.fabWriteNoteTitleTV).performClick();
        FragmentManager fm = list.getChildFragmentManager();
        // This waits until the editor's date field is visible, so callers get a fully shown
        // editor. The condition reads getView() with no null check, so it relies on the fragment
        // having a view once it is found.
        assertTrue(ScreenText.await(() -> fm.findFragmentByTag(EditNoteFragment.class.toString()) != null
                && fm.findFragmentByTag(EditNoteFragment.class.toString()).getView().findViewById(R.id.dateTV).getVisibility() == View.VISIBLE));
        EditNoteFragment editor = (EditNoteFragment) fm.findFragmentByTag(EditNoteFragment.class.toString());
        return editor;
    }

    @Test
    public void aNoteIsListedUnderItsDayAndAnEmptyOneIsRefused() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = openJournal(home);
        EditNoteFragment editor = writeNote(list);

        // Saving with the note field untouched must be refused: a toast asks for a note and the
        // editor stays added.
        editor.getView().findViewById(R.id.saveBtn).performClick();
        assertEquals("Write a note", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isAdded());

        ((EditText) editor.getView().findViewById(R.id.noteET)).setText("Tapas by the harbour");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        assertTrue(ScreenText.await(() -> texts(rows(list)).contains("Tapas by the harbour")));
        JournalAdapter adapter = (JournalAdapter) rows(list).getAdapter();
        // The adapter's first entry must have view type 2 and, as its section key, today's date in
        // the app's own date format.
        assertEquals(2, adapter.getEntry(0).viewType);
        assertEquals(DateFormatUtils.getDateFormat(home).format(System.currentTimeMillis()), adapter.getEntry(0).sectionKey);
    }

    @Test
    public void aNoteBeingWrittenSurvivesLeavingTheAppAndComingBack() {
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        JournalListFragment list = openJournal(controller.get());
        EditNoteFragment editor = writeNote(list);
        EditText note = editor.getView().findViewById(R.id.noteET);
        note.setText("Tapas by the harbour");

        // The activity goes to the background and returns through restart without being rebuilt.
        // The same EditText must therefore still hold the typed note.
        controller.pause().stop();
        controller.restart().start().resume();
        ScreenText.settle();
        assertEquals("Tapas by the harbour", note.getText().toString());
    }

    /** The first row of the given view type, or null. */
    static TripLocation entryOfType(JournalListFragment list, int viewType) {
        // Walks the adapter in order and returns the database record of the first entry with the
        // type, looked up by its idLocal. It returns null if no entry matches, so callers can poll
        // it inside await.
        JournalAdapter adapter = (JournalAdapter) rows(list).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getEntry(i).viewType == viewType) {
                return JournalQueries.findByLocalId(adapter.getEntry(i).idLocal, DatabaseHelper.getInstance(list.getContext()));
            }
        }
        return null;
    }

    static boolean listed(JournalListFragment list, String idLocal) {
        // True if any adapter entry has this idLocal. The argument must not be null, since equals
        // is called on it.
        JournalAdapter adapter = (JournalAdapter) rows(list).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (idLocal.equals(adapter.getEntry(i).idLocal)) {
                return true;
            }
        }
        return false;
    }

    /** The row showing the entry. */
    static View row(JournalListFragment list, String idLocal) {
        // The entry must be listed, because the loop has no end check and stops only at a match.
        // An entry at adapter position 5 gives position 5.
        JournalAdapter adapter = (JournalAdapter) rows(list).getAdapter();
        int position = 0;
        while (!idLocal.equals(adapter.getEntry(position).idLocal)) {
            position++;
        }
        RecyclerView rows = rows(list);
        // Scrolling alone only requests the move; the measure and layout below bring the row into
        // the laid-out views.
        rows.scrollToPosition(position);
        // lays the list out again as the next frame would
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition only finds laid-out holders, which is why the 480 by
        // 800 pass comes first.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Answers the picker that the journal's add menu item opened with the file. */
    static void pick(GuideActivity home, JournalListFragment list, int menuItem, File file) {
        list.getView().findViewById(R.id.fabMainBtn).performClick();
        list.getView().findViewById(menuItem).performClick();
        // The picker was started for a result, and the same start also sits in the plain
        // started-activities queue. The next line empties that queue, so later
        // getNextStartedActivity calls see only new starts.
        Intent picker = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(home).getNextStartedActivity();
        Shadows.shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPhotoIsListedWithItsPositionAndAVideoToo() throws Exception {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = openJournal(home);
        File photo = new File(home.getCacheDir(), "harbour.jpg");
        // A 16 by 12 black JPEG is enough to pick, and the EXIF position is then written into the
        // file itself.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setLatLong(38.3452, -0.4810);
        exif.saveAttributes();

        pick(home, list, R.id.fabFromAlbumTitleTV, photo);
        assertTrue(ScreenText.await(() -> entryOfType(list, 1) != null));
        // The entry of view type 1 is read as the picture. Its position must match the EXIF values
        // within 0.001 degrees, and its image must have been copied under the journal directory.
        TripLocation picture = entryOfType(list, 1);
        assertEquals(38.3452, picture.getLatitude(), 0.001);
        assertEquals(-0.4810, picture.getLongitude(), 0.001);
        assertTrue(new File(FileStorage.getInstance(home).journalDir, picture.imagePath).exists());

        File clip = new File(home.getCacheDir(), "clip.mp4");
        // The clip is a file of eight fixed bytes, written so the video picker has a file to
        // return.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        pick(home, list, R.id.fabTakeVideoTitleTV, clip);
        assertTrue(ScreenText.await(() -> entryOfType(list, 7) != null));
        TripLocation video = entryOfType(list, 7);
        // Tapping the video's row must start JournalVideoActivity, which the test then builds from
        // that same intent.
        row(list, video.uniqueKey).performClick();
        Intent play = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(JournalVideoActivity.class.getName(), play.getComponent().getClassName());
        JournalVideoActivity player = Robolectric.buildActivity(JournalVideoActivity.class, play).setup().get();
        android.widget.VideoView videoView = player.findViewById(R.id.journalVideoView);
        assertEquals(new File(FileStorage.getInstance(home).journalDir, video.mediaPath).getPath(),
                Shadows.shadowOf(videoView).getVideoURIString().substring("file://".length()));
    }

    @Test
    public void theVideoAlbumShowsItsPlayer() {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        AlbumVideoDialogFragment album = new AlbumVideoDialogFragment();
        album.show(home.getSupportFragmentManager(), "video");
        // executePendingTransactions runs the show transaction at once, so the dialog's child
        // fragment can be checked without waiting.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(album.getChildFragmentManager().findFragmentById(R.id.fragment_container_album) instanceof AlbumVideoFragment);
    }

    /** Taps the view showing the text (or its first parent that takes taps) in a dialog that a fragment shows. */
    static boolean tapText(androidx.fragment.app.DialogFragment dialog, String text) {
        // ScreenText.shown finds the view showing the text under the dialog's decor view. The loop
        // then climbs until it reaches a view with a click listener or an item of an AdapterView.
        View view = ScreenText.shown(dialog.getDialog().getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners() && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        // An AdapterView item is tapped through performItemClick with its position, so the list's
        // item listener handles it. Any other view gets performClick, and the method returns false
        // when no view was found.
        if (view != null && view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            return list.performItemClick(view, list.getPositionForView(view), 0);
        }
        return view != null && view.performClick();
    }

    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        // The await's outcome is not checked. If the fragment never shows, the lookup gives null,
        // which type.cast passes through, so callers assert on it as needed.
        ScreenText.await(() -> fm.findFragmentByTag(type.toString()) != null && fm.findFragmentByTag(type.toString()).getView() != null);
        return type.cast(fm.findFragmentByTag(type.toString()));
    }

    @Test
    public void aPhotosCaptionIsEditedAPostcardMadeAndThePhotoDeleted() throws Exception {
        GuideActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        JournalListFragment list = openJournal(home);
        File photo = new File(home.getCacheDir(), "beach.jpg");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        pick(home, list, R.id.fabFromAlbumTitleTV, photo);
        assertTrue(ScreenText.await(() -> entryOfType(list, 1) != null));
        String idLocal = entryOfType(list, 1).uniqueKey;
        // The same file is picked a second time so the album has at least two photos to page
        // between. Only the first photo's key is kept.
        pick(home, list, R.id.fabFromAlbumTitleTV, photo);
        assertTrue(ScreenText.await(() -> JournalQueries.queryMediaEntries(DatabaseHelper.getInstance(home)).size() >= 2));
        // Tapping the first photo's row opens AlbumDialogFragment on the list's child fragment
        // manager.
        row(list, idLocal).performClick();

        AlbumDialogFragment album = shown(list.getChildFragmentManager(), AlbumDialogFragment.class);
        assertNotNull(album);
        Fragment viewer = album.getChildFragmentManager().findFragmentById(R.id.fragment_container_album);
        ScreenText.settle();
        // the user pages to his other photo and back
        TextView counter = viewer.getView().findViewById(R.id.titleNumberOfPhotos);
        String first = counter.getText().toString();
        View next = ScreenText.clickable(ScreenText.shown(viewer.getView(), "Next"));
        View previous = ScreenText.clickable(ScreenText.shown(viewer.getView(), "Previous"));
        // Whichever of Next and Previous is enabled moves away from the first photo. The other
        // must then bring the counter back to its first text.
        View forth = next.isEnabled() ? next : previous;
        forth.performClick();
        assertTrue(ScreenText.await(() -> !first.contentEquals(counter.getText())));
        (forth == next ? previous : next).performClick();
        assertTrue(ScreenText.await(() -> first.contentEquals(counter.getText())));
        // the user's own photo: he may caption and delete it
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.editCaptionIV).getVisibility());
        assertEquals(View.VISIBLE, viewer.getView().findViewById(R.id.deleteIV).getVisibility());
        // A height above zero shows that the delete and share icons are laid out, not only marked
        // visible.
        assertTrue(viewer.getView().findViewById(R.id.deleteIV).getHeight() > 0 && viewer.getView().findViewById(R.id.shareIV).getHeight() > 0);
        viewer.getView().findViewById(R.id.editCaptionIV).performClick();
        EditNoteFragment caption = shown(viewer.getChildFragmentManager(), EditNoteFragment.class);
        ScreenText.settle();
        ((EditText) caption.getView().findViewById(R.id.noteET)).setText("Postiguet beach at noon");
        caption.getView().findViewById(R.id.saveBtn).performClick();
        // The caption is saved into the entry's notes in the database, read back by idLocal.
        assertTrue(ScreenText.await(() -> "Postiguet beach at noon".equals(
                JournalQueries.findByLocalId(idLocal, DatabaseHelper.getInstance(home)).notes)));

        // the photo has no position: with no guide's map current, the picker still opens
        com.velbevik.tools.AppSession.setSessionKey("", home);
        com.velbevik.tools.AppSettings.getInstance(home).currentRegionCache = null;
        viewer.getView().findViewById(R.id.locateOnMapIV).performClick();
        assertEquals(com.velbevik.view.map.LocateOnMapActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Only the picker's start matters here; its queued duplicate is taken off and no result is
        // sent.
        Shadows.shadowOf(home).getNextStartedActivity();
        // the user places it on the Alicante guide's map
        com.velbevik.tools.AppSession.setSessionKey("alicante_baleares", home);
        viewer.getView().findViewById(R.id.locateOnMapIV).performClick();
        Intent locate = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(com.velbevik.view.map.LocateOnMapActivity.class.getName(), locate.getComponent().getClassName());
        // The picker answers with a bundle of centre coordinates under LOCATION_BUNDLE_KEY. The
        // stored latitude is compared with ==, so it must come through without any rounding.
        android.os.Bundle place = new android.os.Bundle();
        place.putDouble("center_latitude_key", 38.3452);
        place.putDouble("center_longitude_key", -0.4810);
        Shadows.shadowOf(home).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("LOCATION_BUNDLE_KEY", place));
        assertTrue(ScreenText.await(() -> JournalQueries.findByLocalId(idLocal, DatabaseHelper.getInstance(home)).getLatitude() == 38.3452));

        viewer.getView().findViewById(R.id.shareIV).performClick();
        ShareDialog share = shown(viewer.getChildFragmentManager(), ShareDialog.class);
        // The share dialog's "Send a postcard" row must start PostCardJournalActivity, which is
        // then built from that intent.
        assertTrue(tapText(share, "Send a postcard"));
        Intent postcard = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(PostCardJournalActivity.class.getName(), postcard.getComponent().getClassName());
        PostCardJournalActivity card = Robolectric.buildActivity(PostCardJournalActivity.class, postcard).setup().get();
        // The card's picture is awaited before the message is typed.
        assertTrue(ScreenText.await(() -> ((android.widget.ImageView) card.findViewById(R.id.postcardPictureIV)).getDrawable() != null));
        ((EditText) card.findViewById(R.id.postcardMessageET)).setText("Greetings from Alicante");
        card.findViewById(R.id.postcardSendBtn).performClick();
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(card).peekNextStartedActivity() != null));
        Intent sent = Shadows.shadowOf(card).getNextStartedActivity();
        // The intent the card starts wraps, in EXTRA_INTENT, an ACTION_SEND intent carrying the
        // typed message as EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("Greetings from Alicante", ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        viewer.getView().findViewById(R.id.deleteIV).performClick();
        ConfirmDialog confirm = shown(viewer.getChildFragmentManager(), ConfirmDialog.class);
        // Confirming with Delete must remove the photo's row, and listed is polled until no entry
        // has its idLocal.
        assertTrue(tapText(confirm, "Delete"));
        assertTrue(ScreenText.await(() -> !listed(list, idLocal)));
    }

    @Test
    public void aPictureSharedToTheAppLandsInTheJournalAndTheVoyageHomeOpens() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "beach.jpg");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The media count before sharing is the baseline, since the share must add exactly one
        // media entry.
        int pictures = JournalQueries.queryMediaEntries(DatabaseHelper.getInstance(app)).size();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // The package manager must route an image ACTION_SEND to GuideLoadVoyageActivity.
        android.content.pm.ResolveInfo receiver = app.getPackageManager().resolveActivity(share, 0);
        assertEquals(GuideLoadVoyageActivity.class.getName(), receiver.activityInfo.name);
        GuideLoadVoyageActivity start = Robolectric.buildActivity(GuideLoadVoyageActivity.class, share).setup().get();
        // That activity must store the picture and then start GuideVoyageActivity, checked by
        // class name.
        assertTrue(ScreenText.await(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null
                && "com.velbevik.view.travel.GuideVoyageActivity".equals(Shadows.shadowOf(start).peekNextStartedActivity().getComponent().getClassName())));
        assertEquals(pictures + 1, JournalQueries.queryMediaEntries(DatabaseHelper.getInstance(app)).size());

        // A new GuideActivity's journal must list the shared picture, with its image file present
        // under the journal directory.
        JournalListFragment list = openJournal(Robolectric.buildActivity(GuideActivity.class).setup().get());
        assertTrue(ScreenText.await(() -> entryOfType(list, 1) != null));
        assertTrue(new File(FileStorage.getInstance(app).journalDir, entryOfType(list, 1).imagePath).exists());
    }
}
