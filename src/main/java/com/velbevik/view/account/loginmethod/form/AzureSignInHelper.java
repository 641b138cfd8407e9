/*
 * Reads the name and booking ID from two fields of the given root view, trims them and checks that
 * both are filled. It saves both to AppPreferences as secure strings and then calls
 * ServerApi.login with them. restore fills still-empty fields from those saved values, and the
 * enable methods lock the fields during loading. validateForm is meant to run before login,
 * because login itself sends whatever the fields hold. After release, missing fields read as empty
 * and the enable methods do nothing.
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
 * The booking form of a login: the traveller's name and booking ID, as in the booking
 * confirmation. What was sent last is kept and put back by restore.
 */
public class AzureSignInHelper {

    /**
     * Preference keys shared by login, which writes them, and restore, which reads them; renaming
     * them loses values users already saved.
     */
    private static final String KEY_NAME = "login_booking_name";
    private static final String KEY_CODE = "login_booking_code";

    private WaitingButton button;
    private EditText nameField;
    private EditText codeField;

    public AzureSignInHelper(WaitingButton button, View root) {
        this.button = button;
        // Either lookup returns null when the layout lacks that view, and every method below
        // checks for that.
        this.nameField = root.findViewById(R.id.nameET);
        this.codeField = root.findViewById(R.id.codeET);
    }

    private static String text(EditText field) {
        // A missing field counts as empty, and surrounding spaces are cut, so " AB12 " is sent as
        // "AB12" and spaces alone count as nothing typed.
        return field == null ? "" : field.getText().toString().trim();
    }

    /**
     * True once something is typed in the form, so a login goes through it.
     */
    public boolean isActive() {
        // Either field alone makes the form active, while validateForm needs both, so a typed name
        // with no booking ID routes the login here and then fails validation with a message.
        return !StringUtils.isEmpty(text(nameField)) || !StringUtils.isEmpty(text(codeField));
    }

    public boolean validateForm(BaseMtripActivity activity) {
        // Both values are required, and if either is empty after trimming the user gets one
        // combined message.
        if (StringUtils.isEmpty(text(nameField)) || StringUtils.isEmpty(text(codeField))) {
            Navigator.showMessage(activity.getString(R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__), activity);
            return false;
        }
        return true;
    }

    /**
     * Signs in with the name and booking ID; runs on the calling thread.
     */
    public ApiResponse<String> login(Context context) {
        String name = text(nameField);
        String code = text(codeField);
        AppPreferences settings = AppPreferences.getInstance(context);
        // Saved before the call, so restore brings the values back whether or not the login
        // succeeds.
        settings.putSecureString(KEY_NAME, name);
        settings.putSecureString(KEY_CODE, code);
        ApiResponse<String> response = new ApiResponse<>();
        // The name and booking ID go out with the type "booking"; response.code is whatever
        // ServerApi.login returns.
        response.code = ServerApi.login("", "", "", "", name, "", "", "", "booking", null, code, "", -1,
                DatabaseHelper.getInstance(context), context);
        return response;
    }

    /**
     * Puts back the name and booking ID sent last, in fields still empty.
     */
    public void restore(Context context) {
        AppPreferences settings = AppPreferences.getInstance(context);
        // Only empty fields are filled, so text the user has typed is never overwritten, and
        // nullToEmpty keeps a missing stored value from reaching setText.
        if (nameField != null && StringUtils.isEmpty(text(nameField))) {
            nameField.setText(StringUtils.nullToEmpty(settings.getSecureString(KEY_NAME, "")));
        }
        if (codeField != null && StringUtils.isEmpty(text(codeField))) {
            codeField.setText(StringUtils.nullToEmpty(settings.getSecureString(KEY_CODE, "")));
        }
    }

    /**
     * Loading locks only the fields; the button is changed only through setEnabled.
     */
    public void onLoadingStarted() {
        setFieldsEnabled(false);
    }

    public void onLoadingFinished() {
        setFieldsEnabled(true);
    }

    public void setEnabled(boolean enabled) {
        setFieldsEnabled(enabled);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    private void setFieldsEnabled(boolean enabled) {
        if (nameField != null) {
            nameField.setEnabled(enabled);
        }
        if (codeField != null) {
            codeField.setEnabled(enabled);
        }
    }

    /**
     * After this, text() returns "" for both fields, isActive is false and the enable methods do
     * nothing.
     */
    public void release() {
        nameField = null;
        codeField = null;
        button = null;
    }
}
