/*
 * Hosts the login screen. It picks a login fragment from the MODE_KEY intent extra and wires a
 * waiting button that asks the server for a password reset for the fragment's current login value.
 * It also turns login outcome codes reported by fragments into navigation or dialogs. Fragments
 * report through the final onLoginResult. The static checkPendingLogin works on any activity: it
 * applies a login answer held by LoginState and writes an outcome code into the caller's response.
 * closeScreen reads the same MODE_KEY values as onCreateActivity to choose where the user goes on
 * leaving.
 */
package com.velbevik.view.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.Navigator;
import com.velbevik.api.LoginState;
import com.velbevik.api.ServerApi;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.BitmapBlurrer;
import com.velbevik.offline.LoginSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.loginmethod.DefaultLoginFragment;
import com.velbevik.view.account.loginmethod.LoginFragment;
import com.velbevik.view.account.loginmethod.LoginViewModel;
import com.velbevik.view.account.loginmethod.PasswordlessLoginFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.web.WebNavigator;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

public abstract class BaseLoginActivity extends BaseMtripActivity implements LoginFragment.LoginFragmentCallback, WebNavigator.Callback
{
    /**
     * Applies a stored login response, if any, and reports the outcome code in {@code result}.
     */
    public static boolean checkPendingLogin(ApiResponse<Object> result, Activity activity)
    {
        // Returns false when the activity is null or finishing, when no pending answer exists, or
        // when no branch below matches. result.code is written only on a true return.
        if (activity != null && !activity.isFinishing()) {
            Context context = activity.getApplicationContext();
            ApiResponse pending = LoginState.getPendingResponse(context);
            // A pending answer with code 203 skips both branches, so it is left unapplied and the
            // method returns false.
            if (pending == null || pending.code != 203) {
                // Only a success carrying a non-empty body is applied. The body is parsed as JSON
                // and handed to LoginSync together with the activity and the application context.
                if (pending != null && pending.isSuccess() && !StringUtils.isEmpty((String) pending.data)) {
                    try {
                        LoginSync.apply(new JSONObject((String) pending.data), activity, context);
                        // onLoginResult treats 220 like isSuccess(), so passing this result there
                        // runs the same MODE_KEY navigation as a live login.
                        result.code = 220;
                        return true;
                    } catch (Exception e) {
                        // A JSON parse or sync failure is logged and reported as false, and
                        // result.code stays unchanged.
                        ErrorLogger.log(e, false);
                        return false;
                    }
                }
                // An offline pending answer yields 505, which onLoginResult answers with the
                // no-Internet retry dialog.
                if (pending != null && pending.isOffline()) {
                    result.code = 505;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void show()
    {
        // Show and hide toggle only the forgot-password button. GONE in hide also removes the
        // button from the layout, unlike INVISIBLE.
        forgotPasswordButton.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hide()
    {
        forgotPasswordButton.setVisibility(View.GONE);
    }

    @Override
    public final void onRefreshView() {
        super.onRefreshView();
    }

    /**
     * Found in onCreateActivity and nulled in onDestroy, so show, hide and the reset task rely on
     * running between those two calls.
     */
    protected WaitingButton forgotPasswordButton;

    /**
     * Null until onCreateActivity creates either the passwordless or the default fragment. The
     * reset task reads its login value as the address to send to.
     */
    LoginFragment loginFragment;

    private LoginViewModel loginHelper;

    /**
     * True only when MODE_KEY is 48976 or 48974686. It is set once in onCreateActivity.
     */
    private boolean directMode;

    @Override
    public final void onLoginResult(ApiResponse<Object> result)
    {
        // Results that arrive after finishing has begun are dropped, so no dialog or navigation
        // starts from a closing activity.
        if (isFinishing()) {
            return;
        }

        try {
            // Status 580 bypasses all message handling below and goes straight to onLoginRejected.
            if (!result.hasStatus(580)) {
                Context context = getApplicationContext();

                if (result.isSuccess() || result.code == 220) {
                    // On success, the next step depends on MODE_KEY. Mode 48 reopens the requested
                    // mode, and mode 44 opens registration when result.data is Boolean.TRUE (the
                    // login answer's body is a String, so it goes back). Any other mode, including
                    // the -1 default, does nothing.
                    int code = getIntent().getIntExtra("MODE_KEY", -1);
                    switch (code) {
                        case 48:
                            Navigator.openForMode(getIntent(), this);
                            break;
                        case 44:

                            if (Boolean.TRUE.equals(result.data)) {

                                Navigator.openRegistration(true, (Context) this);

                            } else {
                                Navigator.openForMode(getIntent(), this);
                            }
                            break;
                    }

                } else if (result.isEmailInvalid()) {
                    // The checks run in order, so a result that counts as a success never reaches
                    // the email or code-specific dialogs.
                    String message = getString(R.string.Please_provide_a_valid_email_and_password);
                    Navigator.showMessage(getString(R.string.Whoops__), message, this);

                } else if (result.isEmailIncorrect()) {
                    showDialogWithTitle(R.string.Whoops__, R.string.Sorry__it_appears_the_email_address_you_entered_is_incorrect__);
                } else if (result.code == 230) {
                    showDialogWithTitle(R.string.The_information_entered_is_incorrect,
                            R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__);
                } else if (result.code == 505) {
                    // For 505 a retry dialog is offered, with the cancel label taken from
                    // ViewUtils. checkPendingLogin produces the same code for offline answers.
                    showProgressDialog(ViewUtils.getCancelLabel(context), getString(R.string.try_again),
                            getString(R.string.You_are_not_connected_to_the_Internet));
                } else {
                    // Any code not matched above falls to the generic connection message, with the
                    // support contact inserted into the string.
                    String message = getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                            "contact@support.example");
                    Navigator.showMessage(getString(R.string.Whoops__), message, this);
                }

            } else {
                onLoginRejected();
            }
        } catch (Exception e) {
            // Exceptions from navigation or dialogs are logged and not rethrown, so a bad result
            // does not crash the callback.
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public final void onDismiss()
    {
    }

    @Override
    public final void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);

        getApplicationContext();

        Analytics.trackScreen("Login");

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.guide_mtrip_login);

        Intent intent = getIntent();
        // directMode covers the same two MODE_KEY values handled in closeScreen. It selects
        // the passwordless fragment and wires the back button.
        directMode = intent != null && (intent.getIntExtra("MODE_KEY", -1) == 48976
                || intent.getIntExtra("MODE_KEY", -1) == 48974686);

        if (!directMode && !StringUtils.isEmpty("")) {
            findViewById(R.id.bkgLoginIV).setBackgroundResource(R.drawable.mtrip_splash_screen);
        } else {
            // The splash image is decoded and blurred by a background task. onResult then sets the
            // blurred bitmap as the background of bkgLoginIV.
            TaskRunner.runAsync(new BackgroundTask()
                {
                    @Override
                    public Object compute() throws Exception
                    {
                        Bitmap bitmapResource = CursorUtils.decodeBitmap(getResources(), R.drawable.mtrip_splash_screen);
                        return BitmapBlurrer.blur(bitmapResource, getApplicationContext());
                    }

                    @Override
                    public void onResult(Object result)
                    {
                        Drawable background = new BitmapDrawable(getResources(), (Bitmap) result);
                        ViewUtils.setBackground(findViewById(R.id.bkgLoginIV), background);
                    }
                });
        }

        // The back listener is attached only in direct mode, and only when findViewWithVisibility
        // returns the toolbar view.
        if (directMode && findViewWithVisibility(R.id.toolBarTopLL, View.VISIBLE) != null) {
            findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        }

        if (!directMode && !StringUtils.isEmpty("")) {
            openAuthWebView();
        }

        /*initial button masks */
        findViewWithVisibility(R.id.waitingRegisterBtn, View.GONE);

        // The forgot-password button starts GONE. Only the default-fragment branch below reveals
        // it, so in direct mode it stays hidden unless show() is called.
        forgotPasswordButton = (WaitingButton) findViewWithVisibility(R.id.waitingForgotPasswordBtn, View.GONE);
        forgotPasswordButton.setWaitingTask(new WaitingButton.WaitingTask()
        {
            @Override
            public Object execute()
            {
                // The reset request uses the fragment's current login value. onResult reads the
                // returned value as an Integer code.
                return ServerApi.requestPasswordReset(loginFragment.getLoginType(), getApplicationContext());
            }

            @Override
            public void onStart()
            {
                // The login fragment is disabled while the reset request runs, and onResult
                // enables it again.
                if (loginFragment != null) {
                    loginFragment.setLoginEnabled(false);
                }
            }

            @Override
            public boolean onResult(Object result)
            {
                Integer code = (Integer) result;
                // This check keeps the result from touching a fragment that onDestroy has already
                // cleared.
                if (isFinishing() || loginFragment == null) {
                    return false;
                }

                loginFragment.setLoginEnabled(true);

                String emailAddress = loginFragment.getLoginType();
                // Code 200 reports the email as sent, 201 reports an account error, and -1 a
                // connection failure. Any other code says the address matches no account.
                if (code == 200) {
                    Navigator.showMessage(getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, emailAddress),
                            (FragmentActivity) BaseLoginActivity.this);
                } else if (code == 201) {
                    Navigator.showMessage(getString(R.string.There_s_an_error_with_your_account__We_can_t_send_the_e_mail__),
                            (FragmentActivity) BaseLoginActivity.this);
                } else if (code == -1) {
                    Navigator.showMessage(getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                            "contact@support.example"), (FragmentActivity) BaseLoginActivity.this);
                } else {
                    Navigator.showMessage(getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, emailAddress),
                            (FragmentActivity) BaseLoginActivity.this);
                }
                return false;
            }

            @Override
            public boolean canStart()
            {
                // With no fragment or an empty login value, a hint is shown and the request does
                // not start. Otherwise ensureConnected decides.
                if (loginFragment != null && !StringUtils.isEmpty(loginFragment.getLoginType())) {
                    return ensureConnected(R.string.You_are_not_connected_to_the_Internet);
                }
                showMessage(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
                return false;
            }
        });

        if (directMode) {
            // A fragment is created only while the field is null, so fragments are not stacked
            // within one instance. The class name string serves as the transaction tag.
            if (loginFragment == null) {
                loginFragment = new PasswordlessLoginFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.guide_login_container, loginFragment, PasswordlessLoginFragment.class.toString());
                transaction.commit();
            }

        } else {
            //Default login fragment
            if (loginFragment == null) {
                loginFragment = new DefaultLoginFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.guide_login_container, loginFragment, DefaultLoginFragment.class.toString());
                transaction.commit();
            }
            // Only the default login path shows the forgot-password button from the start.
            forgotPasswordButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void closeScreen()
    {
        Intent intent =	getIntent();
        if (intent != null) {
            int code = intent.getIntExtra("MODE_KEY", -1);

            // The two direct-mode codes each open an account screen through a different Navigator
            // call instead of finishing.
            if (code == 48976) {
                Navigator.openAccount(false, (Context) this);
            } else if (code == 48974686) {
                Navigator.openAccountWithFlag(false, false, this);
            } else {
                boolean preJump = intent.getIntExtra("MODE_KEY", -1) == 48976
                        || intent.getIntExtra("MODE_KEY", -1) == 48974686;

                if (!preJump && !StringUtils.isEmpty("")) {
                    openAuthWebView();
                } else {
                    finish();
                }
            }
        } else {
            // Without an intent the activity simply finishes.
            finish();
        }
    }

    private void openAuthWebView()
    {
        WebNavigator.open(getSupportFragmentManager(), this);
    }

    @Override
    public final void onDialogAction(int actionId, String actionValue, Object userValue)
    {
        // The base class handles the action first. Only action 21232331 gets extra handling here.
        super.onDialogAction(actionId, actionValue, userValue);
        // Opens the mail client to contact support
        if (actionId == 21232331) {
            try {
                ArgumentKeys.launch(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@support.example", null), this);
            } catch (Exception e) {
                // Any exception from launching the mail intent is shown to the user as its message
                // instead of propagating.
                Navigator.showMessage(e.getMessage(), (FragmentActivity) this);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The fields are cleared after super returns. Later callbacks then find null, which the
        // reset task checks for loginFragment.
        forgotPasswordButton = null;
        loginFragment = null;
        loginHelper = null;
    }
}
