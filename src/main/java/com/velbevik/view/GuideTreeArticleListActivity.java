/*
 * Shows a guide's articles as a drill-down list. The root level holds the children of the id
 * passed in the "facebook-session" extra, and tapping a row either opens an article or replaces
 * the list with that row's children. The id whose children are on screen is kept in the
 * "CURRENT_ARTICLE" setting. Drill-down writes it, closeScreen reads and rewrites it, and
 * onDestroy removes it. Every list passes through filterArticles before it reaches an
 * ArticleAdapter.
 */
package com.velbevik.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.offline.FileStorage;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleDao;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.InfoItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ArticleHistory;
import com.velbevik.view.guide.GuideActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class GuideTreeArticleListActivity extends BaseMtripActivity {
    /**
     * Parent id of the root level as a string; it is passed straight to getArticlesByParent and
     * used in closeScreen to recognise the root.
     */
    private String sessionId;
    ListView articleList;
    TextView titleView;
    /**
     * Last tapped row; onArticleClicked may overwrite its title in place.
     */
    InfoItem selectedArticle;

    // Moves one level up the article tree, or closes the screen when already at the top.
    @Override
    public final void closeScreen() {
        AppPreferences settings = this.getSessionHelper();
        // 0 means no drill-down is recorded, so the outer else branch finishes the screen.
        int currentArticle = settings.getInt("CURRENT_ARTICLE", 0);
        // The root test compares sessionId with the current article as text, so with sessionId "3"
        // and current article 3 the screen closes instead of climbing further.
        if((this.sessionId == null || !this.sessionId.equals(String.valueOf(currentArticle))) && currentArticle > 0) {
            DatabaseHelper db = DatabaseHelper.getInstance(this.getApplicationContext());
            int parentId;
            // Example: if current article 10 has parent 3, the children of 3 (the siblings of 10)
            // are listed and 3 is stored as the new current article.
            if((parentId = ArticleDao.getParentId(currentArticle, db)) > 0) {
                ArrayList<InfoItem> articles = ArticleDao.getArticlesByParent(String.valueOf(parentId), db);
                this.filterArticles(articles);
                if(articles != null && articles.size() > 0) {
                    settings.putInt("CURRENT_ARTICLE", parentId);
                    this.articleList.setAdapter(new GuideTreeArticleListActivity.ArticleAdapter(articles));
                    // The title goes back to the one passed in the intent, not the parent's title.
                    this.titleView.setText(this.getIntent().getStringExtra("title_key"));
                } else {
                    // When the parent level is empty after filtering, the guide screen is opened
                    // instead.
                    Navigator.openActivity(GuideActivity.class, true, this);
                }
            } else if(this.sessionId != null && !this.sessionId.equals(String.valueOf(currentArticle))) {
                // With no parent found, the stored position is cleared and the root level is shown
                // again.
                settings.remove("CURRENT_ARTICLE");
                ArrayList<InfoItem> rootArticles = ArticleDao.getArticlesByParent(this.sessionId, db);
                this.filterArticles(rootArticles);
                this.articleList.setAdapter(new GuideTreeArticleListActivity.ArticleAdapter(rootArticles));
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }

    }

    @Override
    public void onDestroy() {
        // Clearing the setting here means the next instance starts at the root rather than at a
        // level left by this one.
        AppPreferences.getInstance(this.getApplicationContext()).remove("CURRENT_ARTICLE");
        super.onDestroy();
        this.articleList = null;
        this.titleView = null;
        this.selectedArticle = null;
        this.sessionId = null;
    }

    // Drops the items for which neither check succeeds.
    private void filterArticles(ArrayList<InfoItem> articles) {
        // Removals are collected first because removing from an ArrayList inside its own for-each
        // loop throws ConcurrentModificationException.
        ArrayList<InfoItem> toRemove = new ArrayList<>();
        DatabaseHelper db = DatabaseHelper.getInstance(this.getApplicationContext());
        for (InfoItem item : articles) {
            boolean hidden = ArticleInfo.exists(item.id, db);
            boolean hasContent = InfoItem.hasEntries("" + item.id, db);
            if (!hidden && !hasContent) {
                toRemove.add(item);
            }
        }
        for (InfoItem item : toRemove) {
            // The list is changed in place, so callers see the filtered result in the same object
            // they passed.
            articles.remove(item);
        }
    }

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        this.setContentView(R.layout.guide_tree_article_list_activity);
        boolean showArticleBackground = this.getIntent() != null && this.getIntent().getBooleanExtra("showArticleBkg", false);
        this.articleList = (ListView)this.findViewById(R.id.moreListView);
        this.articleList.setItemsCanFocus(false);
        this.articleList.setOnItemClickListener(new ArticleClickListener(this, showArticleBackground));
        this.sessionId = this.getIntent().getStringExtra("facebook-session");
        ArrayList<InfoItem> articles = ArticleDao.getArticlesByParent(this.sessionId, DatabaseHelper.getInstance(this.getApplicationContext()));
        this.filterArticles(articles);
        this.articleList.setAdapter(new GuideTreeArticleListActivity.ArticleAdapter(articles));
        this.titleView = (TextView)this.findViewById(R.id.titleDescription);
        this.titleView.setText(this.getIntent().getStringExtra("title_key"));
    }

    /**
     * Returns the stored article record for an id, or null when there is none, which is why
     * callers check for null.
     */
    final ArticleInfo getGuideById(int articleId) {
        return ArticleInfo.findById(articleId, DatabaseHelper.getInstance(this.getApplicationContext()));
    }

    // Opens the tapped article, or lists its children when it has more than one.
    static void onArticleClicked(GuideTreeArticleListActivity activity, boolean showArticleBackground, AdapterView<?> parent, int position) {
        // getItem returns the adapter's own object, so a title update below also changes that
        // row's entry in the list.
        activity.selectedArticle = (InfoItem) parent.getAdapter().getItem(position);
        ArrayList<InfoItem> children = ArticleDao.getArticlesByParent("" + activity.selectedArticle.id,
                DatabaseHelper.getInstance(activity.getApplicationContext()));
        activity.filterArticles(children);
        if (children != null && !children.isEmpty()) {
            // A single child is opened directly instead of showing a one-row list.
            if (children.size() == 1) {
                InfoItem child = children.get(0);
                ArticleInfo info = activity.getGuideById(child.id);
                String content = info != null ? info.content : null;
                if (info != null) {
                    // The stored record's title replaces the list title when a record exists;
                    // otherwise the content passed on is null.
                    child.title = info.title;
                }
                ArticleHistory.record(child.title, child.id, activity.getApplicationContext());
                Navigator.showHtmlDialog(child.title, content,
                        "file://" + FileStorage.getInstance(activity.getApplicationContext()).getRootPath(), -1,
                        showArticleBackground, true, activity.getSupportFragmentManager());
                return;
            }
            if (children.size() > 0) {
                // With several children, the tapped row is recorded, stored as the current level
                // for closeScreen, and its children are shown under its title.
                ArticleHistory.record(activity.selectedArticle.title, activity.selectedArticle.id, activity.getApplicationContext());
                activity.getSessionHelper().putInt("CURRENT_ARTICLE", activity.selectedArticle.id);
                activity.titleView.setText(activity.selectedArticle.title);
                activity.articleList.setAdapter(activity.new ArticleAdapter(children));
            }
            return;
        }
        // With no children left after filtering, the tapped article itself is opened.
        ArticleInfo info = activity.getGuideById(activity.selectedArticle.id);
        String content = info != null ? info.content : null;
        if (info != null) {
            activity.selectedArticle.title = info.title;
        }
        ArticleHistory.record(activity.selectedArticle.title, activity.selectedArticle.id, activity.getApplicationContext());
        Navigator.showHtmlDialog(activity.selectedArticle.title, content,
                "file://" + FileStorage.getInstance(activity.getApplicationContext()).getRootPath(), -1,
                showArticleBackground, true, activity.getSupportFragmentManager());
    }

    /**
     * Binds InfoItem titles into more_panel_list_item rows, reusing each row's holder stored in
     * its tag.
     */
    final class ArticleAdapter extends ArrayAdapter<InfoItem> {
        public ArticleAdapter(ArrayList<InfoItem> articles) {
            super(GuideTreeArticleListActivity.this.getApplicationContext(), R.layout.more_panel_list_item, articles);
        }

        @Override
        public final long getItemId(int position) {
            // Row ids come from the item's rowId, not its position.
            return this.getItem(position).rowId;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            GuideTreeArticleListActivity.ArticleAdapter.ArticleViewHolder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false);
                holder = new GuideTreeArticleListActivity.ArticleAdapter.ArticleViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GuideTreeArticleListActivity.ArticleAdapter.ArticleViewHolder)convertView.getTag();
            }

            InfoItem item;
            TextView title = holder.titleView;
            title.setBackgroundColor(Color.TRANSPARENT);
            if((item = this.getItem(position)) != null) {
                // Formatting with an empty prefix yields just the title, or the text "null" when
                // the title is null.
                title.setText(String.format("%s%s", new Object[]{"", item.title}));
            } else {
                title.setText("");
            }

            return convertView;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // Every row is reported as enabled, so every row can be tapped.
            return true;
        }

        final class ArticleViewHolder {
            public final TextView titleView;

            public ArticleViewHolder(View itemView) {
                // The icon leaves the layout and only the title shows.
                itemView.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
                this.titleView = (TextView)itemView.findViewById(R.id.itemTitleTV);
            }
        }
    }
}
