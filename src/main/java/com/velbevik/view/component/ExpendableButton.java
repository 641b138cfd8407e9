/*
 * A LinearLayout holding a main button, an icon text and an instruction text. It shows or hides a
 * view named by an attribute with a slide transition, and it can also act as a checked toggle. The
 * constructor reads the attributes and inflates the child layout only when attrs are supplied;
 * onFinishInflate then finds the target view and puts the toggle on parentBtnLL. setChecked
 * applies the backgrounds, icon texts and colors that the setters stored earlier.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.velbevik.config.ResourceIds;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class ExpendableButton extends LinearLayout {

    private View mainButton;
    private TextView iconTextView;
    protected TextView instructionTextView;
    /**
     * Resource id of the view to show and hide; 0 when the attribute is missing.
     */
    private int expandableViewId;
    boolean expanded;
    /**
     * -1 means no background was supplied; setChecked changes the background only when both are
     * set.
     */
    protected int bkgOn = -1;
    protected int bkgOff = -1;
    /**
     * setChecked applies these colors without checking, so an unset value of -1 is used as a color
     * int, which is opaque white.
     */
    private int instructionColorOn = -1;
    private int instructionColorOff = -1;
    private String textOn;
    private String textOff;
    public boolean checked;

    public ExpendableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Attributes are read by index from focusAttrs: 0 is the instruction text resource, 1
            // the initial expanded state, 2 the target view id.
            TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.focusAttrs, 0, 0);
            expandableViewId = mTypedArray.getResourceId(2, 0);
            final int resId = mTypedArray.getResourceId(0, 0);
            // Always expanded in the layout editor, so the target view is visible there.
            expanded = isInEditMode() || mTypedArray.getBoolean(1, false);
            mTypedArray.recycle();
            // Inflating with attachToRoot true adds the children directly to this layout.
            LayoutInflater.from(context).inflate(getLayout(), this, true);
            mainButton = findViewById(R.id.mainButton);
            // The inner main button is given the same id as this view.
            mainButton.setId(getId());
            iconTextView = (TextView) findViewById(R.id.iconBtn);
             instructionTextView = (TextView) findViewById(R.id.instructionTV);
            instructionTextView.setText(resId);
        }
    }

    public void setIconText(String text) {
        if (iconTextView!=null) {
            iconTextView.setText(text);
        }
    }
    public void setText(String text) {
        if (instructionTextView!=null) {
            instructionTextView.setText(text);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (bkgOn !=-1 && bkgOff!=-1) setBackgroundResource(checked?bkgOn:bkgOff);
        // The icon text switches only when both the on and off texts are non-empty.
        if (!StringUtils.isEmpty(textOff) && !StringUtils.isEmpty(textOn)) iconTextView.setText(checked?textOn:textOff);
        // Unlike the background and icon text, the colors are always applied.
        setTextColor(checked?instructionColorOn:instructionColorOff);
    }

    public void setTextColor(int color){
        setIconTextColor(color);
        setInstructionTextColor(color);
    }

    public void setIconTextColor(final int color) {
     if (iconTextView!=null) iconTextView.setTextColor(color);
    }

    public void setInstructionTextColor(final int color) {
       if (instructionTextView != null) instructionTextView.setTextColor(color);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Click listeners go to the inner button rather than to this layout; without attrs there
        // is no button, and the listener is dropped.
        if (mainButton != null) {
            mainButton.setOnClickListener(l);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children are added, so the target view must be a descendant of this
        // layout.
        final View view = findViewById(expandableViewId);

        if (view == null) {
            return;
        }
        view.setVisibility(expanded ? VISIBLE : GONE);

        // Clicking the parentBtnLL row toggles the target; listeners passed to setOnClickListener
        // go to mainButton instead.
        findViewById(R.id.parentBtnLL).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                // Slide in from the top when expanding, out to the bottom when collapsing.
                int slideEdge = expanded ? Gravity.TOP : Gravity.BOTTOM;
                Transition transition = new Slide(slideEdge);
                transition.setDuration(300L);
                transition.addTarget(view);
                // The transition must begin before the visibility change so that the change is
                // animated.
                TransitionManager.beginDelayedTransition(ExpendableButton.this, transition);
                view.setVisibility(expanded ? VISIBLE : GONE);
            }
        });
    }

    @Override
    public void setBackgroundColor(int color) {
        if (mainButton != null) {
            mainButton.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resource) {
        // There is no null check here, so this requires the inflated layout; setChecked calls it
        // whenever both backgrounds are set.
        mainButton.setBackgroundResource(resource);
    }


    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (mainButton != null) {
            mainButton.setBackgroundDrawable(background);
        }
    }

    protected int getLayout() {
        return R.layout.expendable_button;
    }

    public void setBkgOn(int bkgOn) {
        this.bkgOn = bkgOn;
    }

    public void setBkgOff(int bkgOff) {
        this.bkgOff = bkgOff;
    }

    public void setTextOn(String textOn) {
        this.textOn = textOn;
    }

    public void setTextOff(String textOff) {
        this.textOff = textOff;
    }

    public void setInstructionTextColorOff(int instructionColorOff) {
        this.instructionColorOff = instructionColorOff;
    }

    public void setInstructionTextColorOn(int instructionColorOn) {
        this.instructionColorOn = instructionColorOn;
    }
}
