/*
 * Runs as a headless fragment: show adds it without a container, onCreate loads the stats in the
 * background, and onResult shares them and removes the fragment, even when fewer than three values
 * come back.
 */
package com.velbevik.view.fragment.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.runawaytrips.guides.alicante.R;

/**
 * Shares the logged-in user's stats (visited cities, reviews, pictures) through the system share
 * chooser, then removes itself.
 */
public class ShareProfileFragment extends Fragment {

    public static void show(FragmentManager fm) {
        String tag = ShareProfileFragment.class.getName();
        // A second request while one is still pending finds the tag and is ignored.
        if (fm.isStateSaved() || fm.findFragmentByTag(tag) != null) {
            return;
        }
        fm.beginTransaction().add(new ShareProfileFragment(), tag).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskRunner.execute(new BackgroundTask<Integer[]>() {
            @Override
            public final Integer[] compute() throws Exception {
                return DatabaseHelper.getUserStats(DatabaseHelper.getInstance(getContext()));
            }

            @Override
            public final void onResult(Integer[] stats) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                if (stats != null && stats.length >= 3) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // For stats 4, 12 and 30 the shared text is "4 / 12 / 30".
                    intent.putExtra(Intent.EXTRA_TEXT, stats[0] + " / " + stats[1] + " / " + stats[2]);
                    startActivity(Intent.createChooser(intent, getString(R.string.Share)));
                }
                // commitAllowingStateLoss lets the removal go through even if the result arrives
                // after the state is saved.
                getParentFragmentManager().beginTransaction().remove(ShareProfileFragment.this).commitAllowingStateLoss();
            }
        });
    }
}
