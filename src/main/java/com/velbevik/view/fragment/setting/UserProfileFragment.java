/*
 * Shows the account's name and avatar, or a login button when no one is logged in. onViewCreated
 * wires the login and logout clicks and starts loadLoginState, which reads the login flag in a
 * background task. When logged in, it calls loadProfile, whose compute returns a two-element array
 * of name and avatar key that onResult applies to the views. While publishing, if the account
 * lacks a name or address and a Facebook login exists, compute first copies the Facebook profile
 * name and picture URL into preferences.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Profile;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.generated.FacebookLoginHelper;
import com.velbevik.guide.ItemDetails;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.account.LoadingView;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.FacebookPublishFragment;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.runawaytrips.guides.alicante.R;

public class UserProfileFragment extends FacebookPublishFragment implements LoginSelectionFragment.LoginResultListener {

    /**
     * View references are set in onViewCreated and nulled in onDestroy; background callbacks
     * null-check most of them because they may finish later.
     */
    private CircleImageView avatarView;
    private TextView nameText;
    private View loginButton;
    private View profileView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_profile_fragment, container, false);
    }

    @Override
    public final boolean canPublish() {
        return true;
    }

    @Override
    public final void onPublished() {}

    @Override
    public final void onPublishCancelled() {
        // A cancelled publish still reloads the profile so the views show the stored account.
        loadProfile();
    }

    @Override
    public final void onDialogAction(int actionId, String tag, Object extra) {
        if(actionId == R.string.Log_out_from_account) {
            // show disables the profile view and shows progress message 145. hide returns early
            // once the activity is gone; otherwise it replaces that message, shows the login
            // button, hides the name, re-enables the profile view and clears the avatar.
            AppPreferences.logoutInBackground(new LoadingView() {

                @Override
                public final void show() {
                    // Disabled so another click cannot open a second logout confirmation while
                    // logout runs.
                    profileView.setEnabled(false);
                    showActivityMessage(145);
                }

                @Override
                public final void hide() {

                    if (isActivityGone()) {
                        return;
                    }

                    showMessageById(145);
                    if (loginButton != null) {
                        loginButton.setVisibility(View.VISIBLE);
                    }

                    if (nameText != null) {
                        nameText.setVisibility(View.INVISIBLE);
                    }

                    if (profileView != null) {
                        profileView.setEnabled(true);
                    }

                    if (avatarView != null) {
                        avatarView.setImageBitmap(null);
                    }
                }
            }, getActivity());
        } else {
            super.onDialogAction(actionId, tag, extra);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        avatarView = null;
        nameText = null;
        profileView = null;
        loginButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loginButton = view.findViewById(R.id.loginBtn);
        loginButton.setVisibility(View.GONE);
        loginButton.setOnClickListener(new LoginClickListener(this));

        nameText = view.findViewById(R.id.nameTV);
        avatarView = view.findViewById(R.id.iconContactTV);
        avatarView.setPaddingHack(1.0F);

        // The whole fragment view acts as the profile button that opens the logout confirmation.
        profileView = view;
        profileView.setOnClickListener(new ProfileClickListener(this));

        loadLoginState();


    }

    @Override
    public final void onLoginResult(int requestId, int resultId) {
        // Only result 54 reloads, the same value LoginClickListener passes when opening the login
        // choice; other results leave the views as they are.
        if (resultId == 54) {
            loadLoginState();
        }
    }

    private void loadLoginState() {
        TaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            public final void onResult(Boolean loggedIn) {

                if (isActivityGone()) {
                    return;
                }

                // A null result is treated as logged out.
                if (loggedIn != null && loggedIn) {

                    if (loginButton != null) {
                        loginButton.setVisibility(View.GONE);
                    }
                    nameText.setVisibility(View.VISIBLE);
                    loadProfile();
                } else {
                    if (loginButton != null) {
                        loginButton.setVisibility(View.VISIBLE);
                    }
                    nameText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public final Boolean compute() throws Exception {
                return AppPreferences.isLoggedIn(getContext());
            }
        });
    }

    private void loadProfile() {
        TaskRunner.execute(new BackgroundTask<String[]>() {
            @Override
            public final void onResult(String[] result) {

                if (isActivityGone()) {
                    return;
                }

                if (result != null) {

                    if (!isActivityGone() && avatarView != null) {

                        // In the stored-account branch, element 1 is empty when the account id is
                        // 0 or below, and the avatar is then cleared instead of loaded.
                        if (StringUtils.isEmpty(result[1])) {
                            avatarView.setImageBitmap(null);
                        } else {

                            Context c = avatarView.getContext();

                            // The cache key is element 1 with spaces removed plus "_cover_img", so
                            // id 42 gives 42_cover_img. The call also gets the account's address
                            // and the storage cache directory.
                            ImageLoader.loadCachedImage(result[1].trim().replaceAll(" ", "") + "_cover_img",
                                    activityDelegate.getAccount(c).getAddress(c),
                                    avatarView,
                                    FileStorage.getInstance(c).getCacheDir());
                        }
                    }
                    if (nameText != null) {
                        nameText.setText(result[0]);
                    }
                }
            }

            @Override
            public final String[] compute() throws Exception {
                Context c = getContext();
                ItemDetails account = AppPreferences.getInstance(c).getAccount(c);
                String[] r;
                // The Facebook branch runs only while publishing, when the stored account lacks a
                // name or address and a Facebook login exists. Without an access token it returns
                // null, and onResult then leaves the views unchanged.
                if (isPublishing() && (
                        StringUtils.isEmpty(account.name)
                                || StringUtils.isEmpty(account.getAddress(c))) && FacebookLoginHelper.isLoggedIn()) {
                    if (FacebookLoginHelper.getAccessTokenString() == null) {
                        return null;
                    }

                    String name = StringUtils.nullToEmpty(FacebookLoginHelper.getProfileName());

                    // The profile name is saved to preferences even when it is empty.
                    AppPreferences.setAccountName(name, c);
                    Profile t = Profile.getCurrentProfile();
                    // The picture URL is built from the current profile's id and stored only when
                    // it differs, ignoring case, from the account's address. No profile or an
                    // empty id skips this.
                    String pictureUrl = t != null ? t.getId() : "";
                    if (!StringUtils.isEmpty(pictureUrl)) {
                        pictureUrl = "https://graph.facebook.com/" + pictureUrl + "/picture?type=normal";
                        if(!StringUtils.nullToEmpty(account.getAddress(c)).equalsIgnoreCase(pictureUrl)){
                            AppPreferences.setTopTenPoi(pictureUrl, c);
                        }
                    }
                    r =new String[]{name, "" + account.id};

                } else {
                    // Account id 7 gives {name, "7"}, and id 0 gives {name, ""}.
                    r =new String[]{account.name, account.id > 0 ? ("" + account.id) : ""};
                }
                return r;
            }
        });
    }

}
