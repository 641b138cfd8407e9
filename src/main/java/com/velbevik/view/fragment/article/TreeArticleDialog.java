/*
 * A full-screen dialog that shows an article tree level through an ArticleListFragment child,
 * titled from the arguments. showTreeArticle closes any earlier copy and stores the title, the
 * article id under facebook-session-2, the mode and the parent Intent before showing the dialog
 * under its class tag. The child is added in onActivityCreated and receives the same bundle. Both
 * the hardware back key and the back button, through DismissClickListener, let the child step up a
 * level first. The dialog closes only when the child reports that it could not step up.
 */
package com.velbevik.view.fragment.article;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class TreeArticleDialog extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_tree_article_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.titleDescription)).setText(this.getArguments().getString("title_key"));
        // Routes the back button through handleBackClick, so a tap may step the list back rather
        // than close the dialog.
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager childFragmentManager = this.getChildFragmentManager();
        // The tag check keeps a restored list after recreation instead of stacking a second one.
        if (childFragmentManager.findFragmentByTag(ArticleListFragment.class.toString()) == null) {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            ArticleListFragment fragment = new ArticleListFragment();
            transaction.replace(R.id.search_article_container, fragment, ArticleListFragment.class.toString()).commit();
            // Set after commit but before the transaction runs, so the list still receives the
            // article id and the mode.
            fragment.setArguments(this.getArguments());
        }
    }

    public static void showTreeArticle(String title, String articleId, Intent parentIntent, int mode, FragmentManager fragmentManager) {
        BaseDialogFragment.dismissExisting(fragmentManager, TreeArticleDialog.class.toString());

        TreeArticleDialog treeArticleDialog = new TreeArticleDialog();
        treeArticleDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("title_key", title);
        // The key name stands as the child reads it; it holds the article id.
        bundle.putString("facebook-session-2", articleId);
        bundle.putInt("MODE_KEY", mode);
        // The parent Intent travels as a Parcelable inside the arguments.
        bundle.putParcelable("KY_PARENT_INTENT", parentIntent);
        treeArticleDialog.setArguments(bundle);
        treeArticleDialog.show(fragmentManager, TreeArticleDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = new Dialog(getActivity(), this.getTheme()) {
            @Override
            public final void onBackPressed() {
                // let the article list step back a level before closing
                Fragment fragment = TreeArticleDialog.this.getChildFragmentManager().findFragmentByTag(ArticleListFragment.class.toString());
                // True from isContentReady means the list moved up a level and the dialog stays
                // open; any other case closes it.
                if (!(fragment instanceof BaseMtripFragment.BackNavigationHandler) || !((BaseMtripFragment.BackNavigationHandler) fragment).isContentReady()) {
                    super.onBackPressed();
                }
            }
        };

        dialog.setCancelable(true);
        // Feature 1 is no title, and it is requested before content is set. Color 0 makes the
        // window background transparent.
        dialog.getWindow().requestFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Shared with DismissClickListener; it mirrors the back-key rule.
     */
    static void handleBackClick(TreeArticleDialog dialog) {
        Fragment fragment = dialog.getChildFragmentManager().findFragmentByTag(ArticleListFragment.class.toString());
        if (!(fragment instanceof BaseMtripFragment.BackNavigationHandler) || !((BaseMtripFragment.BackNavigationHandler) fragment).isContentReady()) {
            dialog.dismiss();
        }
    }
}
