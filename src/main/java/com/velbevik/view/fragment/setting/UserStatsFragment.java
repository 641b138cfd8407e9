/*
 * Shows three user counts read from the database in a background task and offers a share button.
 * onResult writes the counts only when the activity is still present, the context exists and the
 * array has exactly four entries. The fourth entry is never displayed. The share click is routed
 * through onShareClicked.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.ShareProfileFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.runawaytrips.guides.alicante.R;

public class UserStatsFragment extends BaseMtripFragment  {

    TextView visitedCityText;
    TextView reviewsLeftText;
    TextView picturesSuggestedText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_profile_stats_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View tripInfoPanel = view.findViewById(R.id.tripInfoLL);
        // The trip info panel is forced visible whatever its layout default.
        tripInfoPanel.setVisibility(View.VISIBLE);
        view.findViewById(R.id.shareBtn).setOnClickListener(new ShareStatsClickListener(this));

        visitedCityText = view.findViewById(R.id.visitedCityBtn);
        reviewsLeftText = view.findViewById(R.id.reviewsLeftBtn);
        picturesSuggestedText = view.findViewById(R.id.picturesSuggestedBtn);

        TaskRunner.execute(new BackgroundTask<Integer[]>() {
            @Override
            public final void onResult(Integer[] i) {

                // A null or wrongly sized result leaves the counts at their layout text; a
                // 3-element array is ignored even though it would hold every displayed value.
                if (isActivityGone() || i == null || i.length != 4) {
                    return;
                }

                Context c = getContext();

                if (c == null) {
                    return;
                }

                // Indices 0 to 2 map to visited cities, reviews left and pictures suggested, each
                // formatted with the context.
                visitedCityText.setText(ViewUtils.formatCount(i[0], c));
                reviewsLeftText.setText(ViewUtils.formatCount(i[1], c));
                picturesSuggestedText.setText(ViewUtils.formatCount(i[2], c));
            }

            @Override
            public final Integer[] compute() throws Exception {
                return DatabaseHelper.getUserStats(DatabaseHelper.getInstance(getContext()));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        visitedCityText = null;
        reviewsLeftText = null;
        picturesSuggestedText = null;
    }

    // Logged-in users can share directly; others are asked to log in first.
    static void onShareClicked(UserStatsFragment fragment) {
        if (AppPreferences.isLoggedIn(fragment.getContext())) {
            ShareProfileFragment.show(fragment.getChildFragmentManager());
            return;
        }
        // Opens the login choice on getSafeFragmentManager rather than the child manager used for
        // sharing, passing 54 for both ids as LoginClickListener does.
        LoginSelectionDialog.showLoginSelection(54, 54, fragment.getSafeFragmentManager());
    }
}
