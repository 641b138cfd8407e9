/*
 * Logs in from data stored as a tag on the button under has_branch_data_key, with no form input.
 * canStart reads voyage_id from that tag and checks connectivity, and execute sends user_id and
 * user_token to ServerApi.login with the type "branch". When the voyage id is positive and the
 * login succeeds, the result carries an ItineraryDay with that id, and a voyage already in the
 * database turns the status into 220. onResult shows or hides the branchLoginLL area, reports
 * expired invitations with an alert, and forwards success or 220 to the parent.
 */
package com.velbevik.view.account.loginmethod;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.Navigator;
import com.velbevik.api.ServerApi;
import com.velbevik.auth.AuthCallback;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.itinerary.model.ItineraryDay;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.BaseLoginActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

public class LoginViewModel extends LoginFragment {
    protected WaitingButton button;

    private AuthCallback callback = new AuthCallback() {
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        button = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_login_branch_row, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        button = (WaitingButton) root.findViewById(R.id.waitingLoginBranchBtn);

        button.setWaitingTask(new WaitingButton.WaitingTask() {
            // Set in canStart and read later in execute, so its value belongs to the run that most
            // recently started.
            private int voyageId;

            @Override
            public boolean canStart() {
                // The voyage id is captured before execute, so the voyage check uses the id that
                // was present when the task started.
                voyageId = ((org.json.JSONObject) (LoginViewModel.this.button.getTag(R.string.has_branch_data_key))).optInt("voyage_id");
                return checkConnectivity(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
            }

            @Override
            public Object execute() {
                Context context = getContext();
                ApiResponse result = new ApiResponse();


                org.json.JSONObject jsonObject = (org.json.JSONObject) button.getTag(R.string.has_branch_data_key);
                String userToken = jsonObject.optString("user_token");
                jsonObject.optInt("group_id");
                // The server call is made only when user_token is non-empty. Otherwise no login is
                // attempted, and result keeps the status a fresh ApiResponse starts with.
                if (!result.isCancelled() && !StringUtils.isEmpty(userToken)) {

                    // Only user_id, user_token and the type "branch" carry data; every other
                    // string argument is empty and the numeric argument is -1.
                    result.code = ServerApi.login(
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            jsonObject.optString("user_id"),
                            userToken,
                            "branch",
                            null,
                            null,
                            "",
                            -1,
                            DatabaseHelper.getInstance(getContext()),
                            context);

                }

                // Example: with voyage_id 42 and a successful login, data becomes an ItineraryDay
                // with id 42. If voyage 42 is not stored yet, openUrlIfAvailable receives the
                // result; otherwise the status becomes 220, which onResult forwards like a
                // success.
                if (voyageId > 0 && result.isSuccess()) {
                    final ItineraryDay itineraryDay = new ItineraryDay();
                    itineraryDay.id = voyageId;
                    result.data = itineraryDay;

                    if (!VoyageQueries.voyageExists(voyageId, DatabaseHelper.getInstance(getContext()))) {
                        BaseLoginActivity.checkPendingLogin(result, getActivity());
                    } else {
                        result.code = 220;
                    }
                }

                return result;
            }

            @Override
            public boolean onResult(Object responseObj) {
                ApiResponse<Object> response = (ApiResponse<Object>) responseObj;

                // Returns early once the activity is gone, because the code below uses getView and
                // getActivity.
                if (isActivityGone())
                    return false;

                // A 215 result leaves the button loading with auto-end off, and skips hiding the
                // branchLoginLL area.
                if (response != null && response.hasStatus(215)) {
                    button.setAutoEndLoading(false);
                    button.startLoading();

                    return false;
                } else {
                    // Every other outcome hides the area first. Results that are not expired and
                    // are neither success nor 220 then end with no message.
                    getView().findViewById(R.id.branchLoginLL).setVisibility(View.GONE);
                    if (response != null && response.isExpired()) {
                        BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                        Navigator.showMessage(getString(R.string.Whoops__), getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__), activity);
                    } else if (response != null && (response.isSuccess() || response.hasStatus(220))
                    ) {

                        getLoginCallback().onLoginResult(response);
                    }
                }

                return false;
            }

            @Override
            public void onStart() {
                getView().findViewById(R.id.branchLoginLL).setVisibility(View.VISIBLE);
                // Turns auto-end back on, undoing the false that a previous 215 result may have
                // set.
                button.setAutoEndLoading(true);
            }
        });

        // Any branch data on the button is cleared each time the view is created. An exception in
        // this block is logged and does not stop view setup.
        try {
            getActivity().getIntent();
            button.setTag(R.string.has_branch_data_key, null);
            new BranchLoginHelper(this);
            getActivity();
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }

    @Override
    public final void setLoginEnabled(boolean enabled) {
    }

    @Override
    public final String getLoginType() {
        // This method reports no login type.
        return null;
    }
}
