/*
 * Passes only the IME action id from a text field to TransportFormFragment.handleNameEditorAction;
 * the returned value tells Android whether the action was consumed.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.KeyEvent;
import android.widget.TextView;

final class CarEditorActionListener implements TextView.OnEditorActionListener
{
    private final TransportFormFragment fragment;

    public CarEditorActionListener(TransportFormFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        return fragment.handleNameEditorAction(actionId);
    }
}
