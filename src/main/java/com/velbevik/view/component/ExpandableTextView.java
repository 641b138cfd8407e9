/*
 * Shows text cut to trimLength characters followed by "..." and, on click, animates between that
 * trimmed form and the full text. setText stores both versions, and updateDisplayText picks one
 * according to the collapsed flag. The click listener measures heights and runs a height animation
 * in either direction. Everything depends on the static expandEnabled flag: while it is false, the
 * constructor returns early and setText passes text straight to the superclass.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.velbevik.config.ResourceIds;
import com.velbevik.view.component.police.TextViewStyleBase;

public class ExpandableTextView extends TextViewStyleBase {

    /**
     * Recorded on the first click while collapsed and reused as the end height of every later
     * collapse.
     */
    int collapsedHeight = -1;
    /**
     * -1 until the first expansion records the measured height.
     */
    int expandedHeight = -1;
    boolean collapsed = true;
    int trimLength;
    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    /**
     * Shared by all instances. While it is false, no click listener is set, trimLength stays 0 and
     * the trimmed path is never used.
     */
    private static boolean expandEnabled = false;
    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!expandEnabled) return;
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.elevationAttrs);
        // The trim length comes from index 0 of the elevationAttrs styleable and defaults to 200.
        trimLength = a.getInt(0, 200);
        a.recycle();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Captured only once, before the first toggle, so it reflects the height of the
                // trimmed text.
                if (collapsedHeight == -1 && collapsed) {
                    collapsedHeight = v.getMeasuredHeight();
                }
                collapsed = !collapsed;
                if (collapsed) {
                    // Shrinks back to the collapsed height, then shows the trimmed text.
                    final int initialHeight = v.getMeasuredHeight();
                    v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            if (interpolatedTime == 1) {
                                // On the last frame the trimmed text is swapped in and the height
                                // goes back to wrap_content.
                                updateDisplayText();
                                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            } else {
                                // The height falls linearly toward collapsedHeight. For example,
                                // going from 400 to 150 px, halfway gives 400 - 125 = 275.
                                v.getLayoutParams().height = initialHeight - (int) ((initialHeight - collapsedHeight) * interpolatedTime);
                            }
                            v.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    // Collapsing lasts 500 ms, while expanding lasts 200 ms.
                    animation.setDuration(500L);
                    v.startAnimation(animation);
                    return;
                }
                // The full text is set before measuring, so the target height below reflects it.
                updateDisplayText();
                if (expandedHeight == -1 && !collapsed) {
                    expandedHeight = v.getMeasuredHeight();
                }
                if (!collapsed) {
                    // Grows from the current height to the height of the full text.
                    final int initialHeight = v.getMeasuredHeight();
                    v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    final int targetHeight = v.getMeasuredHeight();
                    // Pinning the height to its starting value keeps the view from jumping to full
                    // size before the first animation frame.
                    v.getLayoutParams().height = initialHeight;
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // For example, from 150 to 400 px at time 0.4, the height is 150 + 100
                            // = 250; at the end it returns to wrap_content.
                            v.getLayoutParams().height = interpolatedTime == 1
                                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                                    : initialHeight + (int) ((targetHeight - initialHeight) * interpolatedTime);
                            v.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    animation.setDuration(200L);
                    v.startAnimation(animation);
                }
                requestFocusFromTouch();
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!expandEnabled) {
            super.setText(text, type);
            return;
        }
        originalText = text;
        // The trimmed text is rebuilt on every set, using the current trimLength.
        trimmedText = getTrimmedText();
        bufferType = type;
        updateDisplayText();
    }

    private CharSequence getTrimmedText() {
        if (originalText != null && originalText.length() > trimLength) {
            // Keeps trimLength + 1 characters, then adds "...". With trimLength 200, a
            // 300-character text becomes characters 0 through 200 plus "..."; texts no longer than
            // trimLength are returned unchanged.
            return new SpannableStringBuilder(originalText, 0, trimLength + 1).append("...");
        } else {
            return originalText;
        }
    }

    final void updateDisplayText() {
        // Uses the buffer type from the most recent setText.
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return collapsed?trimmedText:originalText;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public int getTrimLength() {
        return trimLength;
    }

    /**
     * Re-trims the stored text and, when expansion is enabled, redisplays it immediately in the
     * current state.
     */
    public void setTrimLength(int trim) {
        trimLength = trim;
        if (!expandEnabled) return;
        trimmedText = getTrimmedText();
        updateDisplayText();
    }
}
