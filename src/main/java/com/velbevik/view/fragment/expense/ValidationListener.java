package com.velbevik.view.fragment.expense;

/** A screen told when its validate button is pressed. */
public interface ValidationListener {
    void onValidate();
}
