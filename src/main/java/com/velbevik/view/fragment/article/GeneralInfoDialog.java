/*
 * A full-screen dialog that lists general info entries through a SearchArticleFragment child,
 * under a title bar with a back button. showGeneralInfo builds the arguments (title, data key,
 * mode and back-to-more flag) and shows the dialog under its class tag. Both the hardware back key
 * and the back button first ask the child to step up one level, and close the dialog only when it
 * cannot. The dialog has no title, a transparent background, and closes on an outside touch.
 */
package com.velbevik.view.fragment.article;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.offline.ArgumentKeys;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class GeneralInfoDialog extends BaseDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_general_info_panel_list_activity_guide_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.titleDescription)).setText(ArgumentKeys.getString("title_key", getArguments()));
        view.findViewById(R.id.backBtn).setOnClickListener(new GeneralInfoBackListener(this));
        FragmentManager childFragmentManager = this.getChildFragmentManager();
        // The tag check keeps a restored child from being replaced by a fresh one after
        // recreation.
        if (childFragmentManager.findFragmentByTag(SearchArticleFragment.class.toString()) == null) {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            SearchArticleFragment fragment = new SearchArticleFragment();
            transaction.replace(R.id.search_article_container, fragment, SearchArticleFragment.class.toString()).commit();
            // Arguments are set right after commit, before the scheduled transaction runs, so the
            // child still gets the dialog's bundle with KY_DATA and MODE_KEY.
            fragment.setArguments(this.getArguments());
        }
    }

    public static void showGeneralInfo(String title, String data, boolean backToMore, int mode, FragmentManager fragmentManager) {
        BaseDialogFragment.dismissExisting(fragmentManager, GeneralInfoDialog.class.toString());

        GeneralInfoDialog dialog = new GeneralInfoDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("title_key", title);
        bundle.putString("KY_DATA", data);
        bundle.putInt("MODE_KEY", mode);
        bundle.putBoolean("KEY_BACK_TO_MORE", backToMore);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, GeneralInfoDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = new Dialog(getActivity(), this.getTheme()) {
            @Override
            public final void onBackPressed() {
                // let the article list step back a level before closing
                Fragment fragment = GeneralInfoDialog.this.getChildFragmentManager().findFragmentByTag(SearchArticleFragment.class.toString());
                // isContentReady returns true when the child moved up one level. A false result, a
                // missing child or a child of another type lets the default back action close the
                // dialog.
                if (!(fragment instanceof BaseMtripFragment.BackNavigationHandler) || !((BaseMtripFragment.BackNavigationHandler) fragment).isContentReady()) {
                    super.onBackPressed();
                }
            }
        };

        dialog.setCancelable(true);
        // Feature 1 is no title. It has to be requested before content is set, which the dialog
        // fragment does later.
        dialog.getWindow().requestFeature(1);
        // Color 0 is fully transparent, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Applies the same rule as the back key, for the on-screen back button.
     */
    static void handleBackClick(GeneralInfoDialog dialog) {
        Fragment fragment = dialog.getChildFragmentManager().findFragmentByTag(SearchArticleFragment.class.toString());
        if (!(fragment instanceof BaseMtripFragment.BackNavigationHandler) || !((BaseMtripFragment.BackNavigationHandler) fragment).isContentReady()) {
            dialog.dismiss();
        }
    }
}
