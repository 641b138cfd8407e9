/*
 * Lists article entries for a data key and lets the user drill into them. onViewCreated starts
 * loader 0 with the KY_DATA argument; loader ids 0 and 1 both read InfoItem.getInfoCursor (id 1 once
 * named ArticleDao.getArticlesCursor). When loader 0 returns exactly one entry it is opened at once
 * and the host closes. A row tap calls openArticle, which records the id under CURRENT_ARTICLE in
 * tripPreferences, drops empty children, and opens either one article or a tree dialog.
 * isContentReady later uses the stored id to show the parent level, so the host dialog can step
 * back before closing.
 */
package com.velbevik.view.fragment.article;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleDao;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.InfoItem;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class SearchArticleFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks, BaseMtripFragment.BackNavigationHandler {
    protected String dataKey;
    private final int modeZero = 0;

    private final int modeOne = 1;

    private StickyListHeadersRecyclerGridView recyclerView;

    public SearchArticleFragment() {

    }

    @Override
    public final void onLoadFinished(Loader loader, final Object data) {
        Cursor cursor = (Cursor) data;

        // Results that arrive after the view is gone or the activity has ended are dropped.
        if (recyclerView == null || isActivityGone()) {
            return;
        }

        // a single entry is opened directly instead of being listed
        if (loader.getId() == 0 && cursor.getCount() == 1 && cursor.moveToFirst()) {
            openArticle(cursor.getInt(0), cursor.getString(1), true);
            closeHost();
            return;
        }
        // The byte argument only selects the package-visible constructor.
        recyclerView.setAdapter(new ArticleAdapter(cursor, (byte) 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops loader 0 so no cursor is delivered into a destroyed view.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }

        dataKey = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_search_article_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, false, 1, this.getContext());
        if (savedInstanceState == null) {
            // A newly opened list starts at the top level, without a level left from before.
            activityDelegate.remove("CURRENT_ARTICLE");
        }
        Bundle args = new Bundle();
        // KY_DATA is copied into a fresh bundle. isContentReady restarts loader 0 with the same
        // key when it returns to the top level.
        args.putString("KY_DATA", ArgumentKeys.getString("KY_DATA", this.getArguments()));
        this.getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new AbstractCursorLoader(this.getActivity()) {
            @Override
            public final Object loadInBackground() {
                Cursor cursor;
                // Any id other than 1, including the 0 used here, reads the info cursor.
                if (id == 1) {
                    cursor = InfoItem.getInfoCursor(args.getString("KY_DATA"), DatabaseHelper.getInstance(SearchArticleFragment.this.getContext()));
                    return CursorUtils.prepare(cursor);
                }

                cursor = InfoItem.getInfoCursor(args.getString("KY_DATA"), DatabaseHelper.getInstance(SearchArticleFragment.this.getContext()));
                return CursorUtils.prepare(cursor);
            }
        };
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        if (recyclerView == null || isActivityGone()) {
            return;
        }
        // After a reset the loader's cursor may no longer be used, so the adapter lets go of it.
        recyclerView.setAdapter(null);
    }

    private void openArticle(int articleId, String title, boolean fromLoader) {
        // Stored before the lookup so that isContentReady knows which level is being shown.
        activityDelegate.putInt("CURRENT_ARTICLE", articleId);
        ArrayList<InfoItem> items = ArticleDao.getArticlesByParent(String.valueOf(articleId), DatabaseHelper.getInstance(this.getContext()));
        ArrayList<InfoItem> emptyItems = new ArrayList<InfoItem>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this.getContext());

        // drop entries that have neither an article nor entries of their own
        for (InfoItem item : items) {
            boolean hasArticle = ArticleInfo.exists(item.id, databaseHelper);
            boolean hasEntries = InfoItem.hasEntries("" + item.id, databaseHelper);
            if (!hasArticle && !hasEntries) {
                emptyItems.add(item);
            }
        }

        // Removal is done in a second loop, because removing inside the first for-each would throw
        // ConcurrentModificationException.
        for (InfoItem item : emptyItems) {
            items.remove(item);
        }

        String fileName = null;
        if (items != null && !items.isEmpty()) {
            // With one child, its article opens directly. The title comes from ArticleInfo when
            // one exists; otherwise fileName stays null.
            if (items.size() == 1) {
                InfoItem item = items.get(0);
                ArticleInfo info = this.findArticleFile(item.id);
                if (info != null) {
                    fileName = info.content;
                }

                if (info != null) {
                    item.title = info.title;
                }

                Navigator.showHtmlDialog(item.title, fileName, "file://" + FileStorage.getInstance(getContext()).getRootPath(), -1, this.getActivity());
                return;
            }
            if (items.size() > 0) {
                // Two or more children open a tree dialog titled with the tapped entry. A tap uses
                // the child manager, while the loader's shortcut uses getSafeFragmentManager.
                Navigator.showArticleTree(title, String.valueOf(articleId), this.getActivity().getIntent(), ArgumentKeys.getInt("MODE_KEY", -1, this.getArguments()), fromLoader ? this.getSafeFragmentManager() : this.getChildFragmentManager());
            }
            return;
        }

        // With no usable children, the entry itself opens. For example, id 12 with no ArticleInfo
        // shows the given title with a null file.
        ArticleInfo info = this.findArticleFile(articleId);
        String articleFile = info != null ? info.content : fileName;
        Navigator.showHtmlDialog(info != null ? info.title : title, articleFile, "file://" + FileStorage.getInstance(this.getContext()).getRootPath(), -1, this.getActivity());
    }

    private ArticleInfo findArticleFile(int articleId) {
        return ArticleInfo.findById(articleId, DatabaseHelper.getInstance(this.getContext()));
    }

    final class ArticleAdapter extends StickyListAdapter {
        @Override
        public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
            ArticleViewHolder articleViewHolder = (ArticleViewHolder) viewHolder;
            articleViewHolder.articleTitle = cursor.getString(1);
            articleViewHolder.articleId = cursor.getInt(0);
            articleViewHolder.titleView.setText(articleViewHolder.articleTitle);
        }

        private ArticleAdapter(Cursor cursor) {
            super(cursor);
        }

        /**
         * The byte value is ignored; it only selects this constructor.
         */
        ArticleAdapter(Cursor cursor, byte unused) {
            this(cursor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each row reuses the more-panel list item layout.
            return new ArticleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_panel_list_item, viewGroup, false));
        }
    }

    final class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The id and title are captured at bind time, so a click does not need the cursor.
         */
        int articleId;
        String articleTitle;

        final TextView titleView;

        public ArticleViewHolder(View view) {
            super(view);
            view.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
            view.setOnClickListener(this);
            // The row icon is hidden; only the title is shown.
            view.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
            this.titleView = (TextView) view.findViewById(R.id.itemTitleTV);
        }

        @Override
        public final void onClick(View view) {
            SearchArticleFragment.this.openArticle(articleId, articleTitle, false);
        }
    }

    // steps back to the parent level; returns true when that was possible
    @Override
    public final boolean isContentReady() {
        // 0 means no level is stored, so false is returned and the host closes.
        int articleId = activityDelegate.getInt("CURRENT_ARTICLE", 0);
        if (articleId > 0) {
            // For example, with current 30 whose parent is 20, the children of 20 are listed and
            // CURRENT_ARTICLE becomes the parent of the first child, which is 20.
            int parentId = ArticleDao.getParentId(articleId, DatabaseHelper.getInstance(this.getContext()));
            if (parentId > 0) {
                Cursor cursor = ArticleDao.getChildrenCursor(String.valueOf(parentId), DatabaseHelper.getInstance(this.getContext()));
                // A null or empty cursor returns false so the host closes; an empty one is closed
                // first.
                if (cursor == null) {
                    return false;
                }
                if (cursor.getCount() <= 0) {
                    CursorUtils.close(cursor);
                    return false;
                }
                if (cursor.moveToFirst()) {
                    activityDelegate.putInt("CURRENT_ARTICLE", ArticleDao.getParentId(cursor.getInt(0), DatabaseHelper.getInstance(this.getContext())));
                }

                // The cursor now belongs to the adapter and is not closed here.
                this.recyclerView.setAdapter(new ArticleAdapter(cursor, (byte) 0));
                return true;
            }
            // At the top level the stored id is cleared and loader 0 restarts with the original
            // key, yet false is still returned, so the host's back handling goes on to close.
            activityDelegate.remove("CURRENT_ARTICLE");
            Bundle args = new Bundle();
            args.putString("KY_DATA", ArgumentKeys.getString("KY_DATA", this.getArguments()));
            this.getLoaderManager().restartLoader(0, args, this);
        }
        return false;
    }

    @Override
    public final boolean canNavigateBack() {
        return false;
    }
}
