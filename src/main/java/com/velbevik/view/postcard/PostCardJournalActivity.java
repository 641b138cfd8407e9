/*
 * Loads the picture on a background task when the screen is created and keeps it in the picture
 * field; Send then draws the card, saves it as postcard.jpg in the photo cache dir on a second
 * background task, and hands the resulting share intent to IntentSender. send does nothing until
 * the load has set picture. onDestroy clears the view and bitmap fields, so a load that finishes
 * after the screen is gone returns early in onResult instead of touching a dead view.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.EditText;
import android.widget.ImageView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.Picture;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.runawaytrips.guides.alicante.R;

import java.io.File;

/**
 * Makes a postcard of a picture: the picture with the user's message written under it, shared as
 * an image through the system chooser. The picture is file_name_key, a journal picture when
 * is_picture is set, else a picture of the POI ID_POI_KEY (its first one when no file is named).
 */
public class PostCardJournalActivity extends BaseMtripActivity {
    private ImageView pictureView;
    private EditText messageView;
    private Bitmap picture;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.postcard_journal_activity);
        pictureView = findViewById(R.id.postcardPictureIV);
        messageView = findViewById(R.id.postcardMessageET);
        findViewById(R.id.postcardSendBtn).setOnClickListener(v -> send());

        final Intent intent = getIntent();
        final int poiId = intent.getIntExtra("ID_POI_KEY", -1);
        final boolean journalPicture = intent.getBooleanExtra("is_picture", false);
        final String fileName = intent.getStringExtra("file_name_key");
        TaskRunner.execute(new BackgroundTask<Bitmap>() {
            @Override
            protected Bitmap compute() {
                if (journalPicture) {
                    return PictureStore.loadPicture(fileName, getApplicationContext());
                }
                // A named file wins; otherwise the POI's first picture from the database is used,
                // and a blank name from either path yields null, which onResult turns into a
                // No_Pictures toast and a closed screen.
                String name = !StringUtils.isBlank(fileName) ? fileName : firstPictureOf(poiId);
                return StringUtils.isBlank(name) ? null : PictureStore.loadBitmapFromFile(name, getApplicationContext());
            }

            @Override
            public void onResult(Bitmap bitmap) {
                if (isFinishing() || pictureView == null) {
                    return;
                }
                if (bitmap == null) {
                    ToastUtils.show(R.string.No_Pictures, PostCardJournalActivity.this);
                    finish();
                    return;
                }
                picture = bitmap;
                pictureView.setImageBitmap(bitmap);
            }
        });
    }

    private String firstPictureOf(int poiId) {
        // try-with-resources closes the cursor once the first row's file name is read; an empty
        // cursor gives null.
        try (Cursor cursor = Picture.getPicturesForPoi(poiId, false, DatabaseHelper.getInstance(getApplicationContext()))) {
            return cursor != null && cursor.moveToFirst() ? Database.getString(cursor, "ZIMAGEFILENAME") : null;
        }
    }

    private void send() {
        if (picture == null) {
            return;
        }
        // The bitmap and the message text are captured on the main thread before the task starts,
        // so compute works only on these copies of the references, never on views or fields.
        final Bitmap source = picture;
        final String message = messageView.getText().toString();
        TaskRunner.execute(new BackgroundTask<Intent>() {
            @Override
            protected Intent compute() {
                // Each send writes to the same postcard.jpg; a failed save hands null to onResult.
                File file = new File(FileStorage.getInstance(getApplicationContext()).getPhotoCacheDir(), "postcard.jpg");
                if (!PictureStore.saveBitmap(drawPostcard(source, message), file)) {
                    return null;
                }
                Intent share = IntentSender.create(file.getPath(), getApplicationContext());
                // The message rides along as share text only when it is not blank; it is drawn on
                // the image either way.
                if (!StringUtils.isBlank(message)) {
                    share.putExtra(Intent.EXTRA_TEXT, message);
                }
                return share;
            }

            @Override
            public void onResult(Intent share) {
                IntentSender.send(share, PostCardJournalActivity.this);
            }
        });
    }

    /** The picture on a white card, the message written below it. */
    static Bitmap drawPostcard(Bitmap source, String message) {
        int width = source.getWidth();
        // For a 1000 px wide picture the margin is max(16, 40) = 40 and the text size max(24,
        // 45.45) ≈ 45.5; pictures under 400 px wide keep the 16 px margin and those under 528 px
        // the 24 px text.
        int margin = Math.max(16, width / 25);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(Math.max(24f, width / 22f));
        StaticLayout text = StringUtils.isBlank(message) ? null
                : new StaticLayout(message, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // One more margin goes under the text; without a message a 1000x800 picture with margin 40
        // makes a 1080x880 card.
        int textHeight = text == null ? 0 : text.getHeight() + margin;
        Bitmap card = Bitmap.createBitmap(width + 2 * margin, source.getHeight() + 2 * margin + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, margin, margin, null);
        if (text != null) {
            canvas.save();
            // Moves the origin to the picture's left edge, one margin below it, where the layout
            // starts drawing.
            canvas.translate(margin, source.getHeight() + 2 * margin);
            text.draw(canvas);
            canvas.restore();
        }
        return card;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling these makes onResult of a pending load return early and lets the bitmap be
        // released with the screen.
        pictureView = null;
        messageView = null;
        picture = null;
    }
}
