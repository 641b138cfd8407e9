package com.velbevik.view.fragment.flight;

/**
 * A host (dialog or activity) of an add/edit travel item form. The form reports its state so the
 * host can enable its validate button, refresh the button's action, or close once the item is saved.
 */
public interface AddItemView
{
    void setValidateEnabled(boolean value);

    void updateValidation();

    void close();
}
