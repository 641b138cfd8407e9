/*
 * Click handler that opens a tel: URI built from the stored phone value through CursorUtils.
 * String.valueOf turns a null value into the text "null".
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.CursorUtils;

final class PhoneClickListener implements View.OnClickListener {

    private final String phone;

    public PhoneClickListener(String phone) {
        this.phone = phone;
    }

    @Override
    public final void onClick(View view) {
        CursorUtils.openUri("tel:".concat(String.valueOf(phone)), view.getContext());
    }
}
