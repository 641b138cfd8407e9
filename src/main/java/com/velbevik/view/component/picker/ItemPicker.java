package com.velbevik.view.component.picker;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Steps through a list with a previous and a next button and shows the selected item in a text
 * view (its toString unless showItem is overridden). A button is disabled, in the disabled colour,
 * at its end of the list. Listeners follow the selection through the text view's text changes.
 */
public abstract class ItemPicker<T> {
    protected final List<T> items;
    protected final View previousButton;
    protected final View nextButton;
    protected final TextView textView;
    private int position;

    /** position may be -1 (nothing selected yet); the label is then left as it is. */
    public ItemPicker(List<T> items, View previousButton, View nextButton, int position, TextView textView) {
        this.items = items;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.textView = textView;
        this.position = position;
        if (previousButton != null) {
            previousButton.setOnClickListener(v -> select(this.position - 1));
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> select(this.position + 1));
        }
        if (position >= 0 && items != null && position < items.size()) {
            showItem(items.get(position));
        }
        updateButtons();
    }

    public abstract int getEnabledColor(Context context);

    public abstract int getDisabledColor(Context context);

    public int getSelectedIndex() {
        return position;
    }

    public void showItem(T item) {
        if (textView != null && item != null) {
            textView.setText(item.toString());
        }
    }

    private void select(int index) {
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        position = index;
        updateButtons();
        showItem(items.get(index));
    }

    private void updateButtons() {
        int count = items != null ? items.size() : 0;
        setEnabled(previousButton, position > 0);
        setEnabled(nextButton, position < count - 1);
    }

    private void setEnabled(View button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        if (button instanceof TextView) {
            Context context = button.getContext();
            ((TextView) button).setTextColor(enabled ? getEnabledColor(context) : getDisabledColor(context));
        }
    }
}
