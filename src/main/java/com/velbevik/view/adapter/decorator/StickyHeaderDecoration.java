/*
 * Draws titled section headers for a list. getItemOffsets leaves a gap of headerHeight above every
 * row that the callback marks as a section start. onDrawOver paints a header into each visible
 * gap, then paints the title of the first positioned child's section pinned at the top. That
 * pinned header moves up when a later section's header comes within its height. Titles are cut
 * with an ellipsis to the list width minus textStart on each side.
 */
package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.runawaytrips.guides.alicante.R;

/**
 * Section headers for a list: a title row above each row that starts a section, and the title of
 * the section at the top kept pinned there (pushed up by the next header as it arrives).
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /** Says where sections start and what they are called. */
    public interface SectionCallback {
        /**
         * Asked for every row, both for offsets and for drawing, so the answer must match the
         * adapter positions currently laid out.
         */
        boolean isSectionStart(int position);

        /**
         * May return null, in which case only the header background is drawn.
         */
        CharSequence getSectionTitle(int position);
    }

    private final SectionCallback callback;
    /**
     * Pixel inset of the title from the list's left padding, and also kept free at the right end
     * when ellipsizing.
     */
    private final int textStart;
    private final int headerHeight;
    private final Paint backgroundPaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public StickyHeaderDecoration(Context context, int textStart, SectionCallback callback) {
        this.callback = callback;
        this.textStart = textStart;
        float density = context.getResources().getDisplayMetrics().density;
        // 36dp in pixels, for example 72 at density 2.0; the same height is used for the gap and
        // for drawing, so headers fill their gap exactly.
        headerHeight = Math.round(36 * density);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.ultraLightGreyColor));
        textPaint.setColor(ContextCompat.getColor(context, R.color.darkGreyColor));
        // Uses scaledDensity, so the 14sp title follows the user's font size setting.
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Only a top gap; rows without an adapter position, such as ones being removed, get no
        // gap.
        outRect.set(0, position != RecyclerView.NO_POSITION && callback.isSectionStart(position) ? headerHeight : 0, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Starting at headerHeight draws the pinned header at y 0 unless a later header pushes it
        // up.
        int pinnedBottom = headerHeight;
        // Taken from the first child that has a position, so the pinned title names the section of
        // that row even when the row isn't a section start.
        CharSequence pinnedTitle = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (pinnedTitle == null) {
                pinnedTitle = callback.getSectionTitle(position);
            }
            if (callback.isSectionStart(position)) {
                // The header sits in the gap getItemOffsets left above the row.
                int top = child.getTop() - headerHeight;
                drawHeader(canvas, parent, top, callback.getSectionTitle(position));
                // i > 0 stops the first child's own header from pushing, and top > 0 ignores
                // headers already above the list; with headerHeight 72 and the next header at 30,
                // pinnedBottom becomes 30 and the pinned header draws at -42.
                if (i > 0 && top < pinnedBottom && top > 0) {
                    // the next section's header pushes the pinned one up
                    pinnedBottom = top;
                }
            }
        }
        if (pinnedTitle != null) {
            // Drawn after the in-list headers so it covers whichever one is at the top.
            drawHeader(canvas, parent, pinnedBottom - headerHeight, pinnedTitle);
        }
    }

    private void drawHeader(Canvas canvas, RecyclerView parent, int top, CharSequence title) {
        canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + headerHeight, backgroundPaint);
        if (title == null) {
            return;
        }
        // textStart is subtracted twice, once for each side; a negative result is clamped to 0
        // below.
        float available = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - textStart - textStart;
        CharSequence text = TextUtils.ellipsize(title, textPaint, Math.max(0, available), TextUtils.TruncateAt.END);
        // Centres the text vertically, since ascent is negative: with headerHeight 72, ascent -30
        // and descent 8, the baseline is (72 - 8 + 30) / 2 = 47 below top, so the glyphs span 17
        // to 55 around the middle at 36.
        float baseline = top + (headerHeight - textPaint.descent() - textPaint.ascent()) / 2f;
        canvas.drawText(text, 0, text.length(), parent.getPaddingLeft() + textStart, baseline, textPaint);
    }
}
