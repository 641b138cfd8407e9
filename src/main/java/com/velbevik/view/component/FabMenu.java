package com.velbevik.view.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * A floating action button that opens a menu of actions. The button is the first
 * FloatingActionButton under the parent view; each item is a title and a row, shown while the menu
 * is open over the shadow view. A tap on either view of an item goes to actionListener with that
 * view. With singleAction and one item, the button runs that item at once instead of opening.
 */
public class FabMenu {

    public interface ActionListener {
        void onActionClick(View v);
    }

    public final ArrayList<View[]> items = new ArrayList<>();
    public ActionListener actionListener;
    /** Close the menu after an item is tapped. */
    public boolean autoHide;
    public boolean singleAction;

    private View shadowView;
    private View mainButton;
    private boolean open;

    public FabMenu(View shadowView, View parent, Context context) {
        this.shadowView = shadowView;
        this.mainButton = findButton(parent);
        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
            shadowView.setOnClickListener(v -> close());
        }
        if (mainButton != null) {
            mainButton.setOnClickListener(v -> onMainClick());
        }
    }

    private static View findButton(View view) {
        if (view instanceof FloatingActionButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void addItem(View titleView, View rowView) {
        View[] item = new View[]{titleView, rowView};
        items.add(item);
        for (View view : item) {
            if (view != null) {
                view.setVisibility(open ? View.VISIBLE : View.GONE);
                view.setOnClickListener(this::onItemClick);
            }
        }
    }

    private void onMainClick() {
        if (singleAction && items.size() == 1) {
            View[] item = items.get(0);
            onItemClick(item[1] != null ? item[1] : item[0]);
            return;
        }
        if (open) {
            close();
        } else {
            show(true);
        }
    }

    private void onItemClick(View view) {
        if (autoHide) {
            close();
        }
        if (actionListener != null) {
            actionListener.onActionClick(view);
        }
    }

    private void show(boolean opened) {
        open = opened;
        int visibility = opened ? View.VISIBLE : View.GONE;
        if (shadowView != null) {
            shadowView.setVisibility(visibility);
        }
        for (View[] item : items) {
            for (View view : item) {
                if (view != null) {
                    view.setVisibility(visibility);
                }
            }
        }
    }

    public void close() {
        show(false);
    }

    /** Closes the menu and gives the button the visibility (View.VISIBLE, GONE...). */
    public void reset(int visibility) {
        close();
        setVisibility(visibility);
    }

    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            close();
        }
        if (mainButton != null) {
            mainButton.setVisibility(visibility);
        }
    }

    public void release() {
        if (mainButton != null) {
            mainButton.setOnClickListener(null);
        }
        if (shadowView != null) {
            shadowView.setOnClickListener(null);
        }
        for (View[] item : items) {
            for (View view : item) {
                if (view != null) {
                    view.setOnClickListener(null);
                }
            }
        }
        items.clear();
        actionListener = null;
        mainButton = null;
        shadowView = null;
    }
}
