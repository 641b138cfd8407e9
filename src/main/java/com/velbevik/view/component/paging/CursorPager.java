package com.velbevik.view.component.paging;

import android.database.Cursor;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.guide.Picture;
import com.runawaytrips.guides.alicante.R;

/**
 * Pages through the rows of a cursor of pictures with a previous and a next button, each row naming
 * its picture file in columnName. Subclasses draw the page: moveTo and swapCursor run for a jump,
 * onPositionChanged after a step with the buttons (by default it draws the page through moveTo).
 * The buttons are enabled only while there is a row to step to.
 */
public abstract class CursorPager {
    protected Cursor cursor;
    protected final String columnName;
    protected final int startPosition;
    protected final int enabledColor;
    protected final int disabledColor;
    private View previousButton;
    private View nextButton;
    private int position;

    public CursorPager(Cursor cursor, View previousButton, View nextButton, int startPosition, String columnName) {
        this.cursor = cursor;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.startPosition = startPosition;
        this.position = startPosition;
        this.columnName = columnName;
        View anyButton = nextButton != null ? nextButton : previousButton;
        enabledColor = anyButton == null ? 0 : ContextCompat.getColor(anyButton.getContext(), R.color.mainColor);
        disabledColor = anyButton == null ? 0 : ContextCompat.getColor(anyButton.getContext(), R.color.light_light_gray);
        if (previousButton != null) {
            previousButton.setOnClickListener(v -> showPrevious());
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> showNext());
        }
    }

    /** Takes a new cursor (the old one is closed) and shows the row at pos. */
    public void swapCursor(Cursor cursor, int pos) {
        if (this.cursor != null && this.cursor != cursor && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = cursor;
        this.position = pos;
        updateButtons();
    }

    /** Shows the row at pos. */
    public void moveTo(int pos) {
        this.position = pos;
        updateButtons();
    }

    public void showNext() {
        if (cursor != null && position < cursor.getCount() - 1) {
            position++;
            updateButtons();
            onPositionChanged();
        }
    }

    public void showPrevious() {
        if (cursor != null && position > 0) {
            position--;
            updateButtons();
            onPositionChanged();
        }
    }

    /** Called after a step with the buttons, the position already moved. */
    public void onPositionChanged() {
        moveTo(position);
    }

    /** Redraws the current page. */
    public void refresh() {
    }

    /** Shows "position/count" where the subclass keeps it. */
    public void updateCounter() {
    }

    /** The details of the shown picture were loaded. */
    public void onPictureLoaded(Picture picture) {
    }

    public void setNextEnabled(View v, boolean isEnabled) {
        v.setEnabled(isEnabled);
    }

    public void setPreviousEnabled(View v, boolean isEnabled) {
        v.setEnabled(isEnabled);
    }

    public int getPosition() {
        return position;
    }

    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** The file name of the shown row, or null without one. */
    public String getCurrentValue() {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /** Closes the cursor and lets go of the buttons. */
    public void release() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        if (previousButton != null) {
            previousButton.setOnClickListener(null);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(null);
        }
        previousButton = null;
        nextButton = null;
    }

    private void updateButtons() {
        int count = getCount();
        if (previousButton != null) {
            setPreviousEnabled(previousButton, position > 0);
        }
        if (nextButton != null) {
            setNextEnabled(nextButton, position < count - 1);
        }
    }
}
