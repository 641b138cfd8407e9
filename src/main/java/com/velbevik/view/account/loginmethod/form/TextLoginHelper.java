/*
 * Runs a login on one access text typed into the booking form's code field, with the name field
 * hidden. validateForm rejects an empty text, and login saves the text under a secure preference
 * key before sending it with the type "text". restore puts the saved text back into an empty
 * field. The loading methods toggle only that field, and release drops it, which turns them into
 * no-ops.
 */
package com.velbevik.view.account.loginmethod.form;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.velbevik.Navigator;
import com.velbevik.api.ServerApi;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

/**
 * A login by one access text, typed in the code field of the booking form (the name field is
 * hidden). The text sent last is kept and put back by restore.
 */
public class TextLoginHelper {

    /**
     * Written by login and read by restore; renaming it loses the stored text.
     */
    private static final String KEY_TEXT = "login_text";

    private EditText textField;

    public TextLoginHelper(WaitingButton button, View root) {
        // Reuses the booking form's layout, so the code field carries the access text.
        this.textField = root.findViewById(R.id.codeET);
        View nameField = root.findViewById(R.id.nameET);
        if (nameField != null) {
            // GONE takes the name field out of the layout, leaving the code field as the only
            // input.
            nameField.setVisibility(View.GONE);
        }
    }

    private String getText() {
        // Trimmed, and "" when the field is absent or released.
        return textField == null ? "" : textField.getText().toString().trim();
    }

    public boolean validateForm(BaseMtripActivity activity) {
        // Text that is empty or only spaces shows the message and stops the login.
        if (StringUtils.isEmpty(getText())) {
            Navigator.showMessage(activity.getString(R.string.The_information_entered_is_incorrect), activity);
            return false;
        }
        return true;
    }

    /**
     * Signs in with the typed text; runs on the calling thread.
     */
    public ApiResponse<String> login(Context context) {
        String text = getText();
        // Saved before the call, so restore can refill it whatever the outcome.
        AppPreferences.getInstance(context).putSecureString(KEY_TEXT, text);
        ApiResponse<String> response = new ApiResponse<>();
        // The text goes in the same argument position the booking form uses for its booking ID,
        // with the type "text"; response.code carries what ServerApi.login returns.
        response.code = ServerApi.login("", "", "", "", "", "", "", "", "text", null, text, "", -1,
                DatabaseHelper.getInstance(context), context);
        return response;
    }

    public void restore(Context context) {
        // Fills the field only when it is empty, so typed text is kept.
        if (textField != null && StringUtils.isEmpty(getText())) {
            textField.setText(StringUtils.nullToEmpty(AppPreferences.getInstance(context).getSecureString(KEY_TEXT, "")));
        }
    }

    public void onLoadingStarted() {
        if (textField != null) {
            textField.setEnabled(false);
        }
    }

    public void onLoadingFinished() {
        if (textField != null) {
            textField.setEnabled(true);
        }
    }

    /**
     * After this, getText returns "" and the other methods do nothing to a view.
     */
    public void release() {
        textField = null;
    }
}
