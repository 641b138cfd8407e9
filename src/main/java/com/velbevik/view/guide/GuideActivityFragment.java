package com.velbevik.view.guide;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.CategoryQuery;
import com.velbevik.guide.GuideSubject;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.ToolBarFragment;
import com.velbevik.view.fragment.base.ItemDialogs;
import com.velbevik.view.fragment.detail.PoiDialogFragment;
import com.velbevik.view.fragment.guide.selection.SubjectListDialog;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.guide.item.GuideItem;
import com.velbevik.view.map.SafetyMapActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * The selected guide's home: its name, the menu (search, favourites, nearby, augmented reality,
 * upgrade: ToolBarFragment's tool bar) and the home tiles of GuideSubject.getGuideItems. The menu
 * goes through GuideActions.handleMenuAction; the tiles open their subject, article or link.
 */
public class GuideActivityFragment extends ToolBarFragment implements View.OnClickListener,
        SubjectListDialog.SubjectPickListener, ItemDialogs.Listener {

    /**
     * Tiles of one section side by side.
     */
    private static final int TILES_PER_ROW = 2;

    View augmentedRealityButton;
    private LinearLayout itemsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tool bar's buttons are ToolBarFragment's; map and more are the home's own.
        view.findViewById(R.id.mapBtn).setOnClickListener(this);
        view.findViewById(R.id.moreBtn).setOnClickListener(this);
        augmentedRealityButton = view.findViewById(R.id.augmentedRealityBtn);
        itemsLayout = view.findViewById(R.id.guideItemsLL);
        // The guide's name and the augmented reality button's state.
        TaskRunner.execute(new LoadGuideHeaderTask(this));
        loadItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        augmentedRealityButton = null;
        itemsLayout = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.moreBtn) {
            Navigator.openActivity(MorePanelListActivity.class, getActivity());
            return;
        }
        GuideActions.handleMenuAction(this, view.getId());
    }

    /**
     * Nearby (task 798): the guide's places around the position found, nearest first.
     */
    @Override
    public void onLocationFound(int id, Location loc) {
        if (id == 798 && loc != null) {
            PoiDialogFragment.showPoiDialogAtLocation(131000, -1, -1, 0, loc.getLatitude(), loc.getLongitude(), getChildFragmentManager());
        }
    }

    /**
     * A subject picked in a subjects tile's dialog: its category dialog, or its places (SelectSubjectTask).
     */
    @Override
    public void onSubjectChosen(int subjectId) {
        TaskRunner.execute(new SelectSubjectTask(this, subjectId));
    }

    /**
     * A category picked in the category dialog: the subject's places of that category alone.
     */
    @Override
    public void onPlaceClick(final int categoryId, final int subjectId, boolean forEdit) {
        final Context context = getContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<Void>() {
            @Override
            protected Void compute() {
                CategoryQuery.updateSubjectSelection(subjectId, 0, DatabaseHelper.getInstance(context));
                CategoryQuery.setCategorySelected(true, categoryId, DatabaseHelper.getInstance(context));
                return null;
            }

            @Override
            public void onResult(Void result) {
                if (!isActivityGone()) {
                    Navigator.showGuideDetail(subjectId, java.util.Collections.singletonList(categoryId), getActivity());
                }
            }
        });
    }

    private void loadItems() {
        final Context context = getContext().getApplicationContext();
        TaskRunner.execute(new BackgroundTask<ArrayList<GuideItem>>() {
            @Override
            protected ArrayList<GuideItem> compute() throws Exception {
                return GuideSubject.getGuideItems(DatabaseHelper.getInstance(context));
            }

            @Override
            public void onResult(ArrayList<GuideItem> items) {
                // A failed query gives null and leaves the home without tiles.
                if (!isActivityGone() && itemsLayout != null && items != null) {
                    showItems(items);
                }
            }
        });
    }

    private void showItems(ArrayList<GuideItem> items) {
        itemsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (GuideItem item : items) {
            if (item.kind != GuideItem.KIND_SECTION) {
                itemsLayout.addView(createTile(item, itemsLayout, inflater));
                continue;
            }
            LinearLayout row = null;
            for (int i = 0; i < item.items.size(); i++) {
                if (i % TILES_PER_ROW == 0) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    itemsLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                View tile = createTile(item.items.get(i), row, inflater);
                row.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // A last row with fewer tiles keeps the tiles' width.
            int missing = (TILES_PER_ROW - item.items.size() % TILES_PER_ROW) % TILES_PER_ROW;
            for (int i = 0; i < missing; i++) {
                row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 0, 1f));
            }
        }
    }

    private View createTile(final GuideItem item, ViewGroup parent, LayoutInflater inflater) {
        View tile = inflater.inflate(R.layout.guide_activity_item, parent, false);
        TextView symbolView = tile.findViewById(R.id.guideItemSymbolTV);
        TextView titleView = tile.findViewById(R.id.guideItemTitleTV);
        if (item.color != 0) {
            tile.setBackgroundColor(item.color);
        }
        if (item.textColor != 0) {
            symbolView.setTextColor(item.textColor);
            titleView.setTextColor(item.textColor);
        }
        symbolView.setTypeface(FontUtils.getSubjectTypeface(getContext().getApplicationContext()));
        symbolView.setText(StringUtils.nullToEmpty(item.symbol));
        // the top tours' tile (kind 26) comes with no title: it says what it lists
        titleView.setText(item.kind == 26 && item.title == null ? getString(R.string.Top_tours) : StringUtils.nullToEmpty(item.title));
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openItem(item);
            }
        });
        return tile;
    }

    private void openItem(GuideItem item) {
        if (isActivityGone()) {
            return;
        }
        BaseParseActivity activity = (BaseParseActivity) getActivity();
        switch (item.kind) {
            case 0:
                // A coupon subject lists its coupons, a general one the places it alerts near
                // (GuideSubject.getGuideScreenCursor); another subject its POIs when it has any,
                // otherwise its text page.
                if ("coupon".equalsIgnoreCase(item.typeName)) {
                    Navigator.openBrowserList(GuideBrowserCouponListActivity.class, item.id, activity);
                } else if ("general".equalsIgnoreCase(item.typeName)) {
                    Navigator.openBrowserList(GuideBrowserGeofenceListActivity.class, item.id, activity);
                } else {
                    TaskRunner.execute(new OpenSubjectPageTask(activity, item.id));
                }
                break;
            case 11:
                GuideActions.handleMenuAction(this, R.id.upgradeBtn);
                break;
            case 12:
                // Update content: the selected guide's data is downloaded again.
                ((BaseMtripActivity) activity).handleIntentMessage(null);
                break;
            case 13:
                TaskRunner.execute(new OpenAncillaryLinkTask(activity, item.ancillaryId, getChildFragmentManager()));
                break;
            case 14:
            case 15:
                Navigator.showArticleTree(item.title, String.valueOf(item.targetId), activity.getIntent(), -1, getChildFragmentManager());
                break;
            case 16:
                if (item.specificId == 900006) {
                    // the user's own place goes under My places (900000), where the user's places are listed
                    Navigator.showPlaceDialog(-1, 102, 900000, R.string.Public_Place, false, getChildFragmentManager());
                } else if (item.specificId == 900007) {
                    Navigator.openGuideDownloads(false, activity);
                } else if (item.specificId == 900008) {
                    Navigator.openActivity(SafetyMapActivity.class, activity);
                }
                break;
            case 17:
                if ("ancillary_article".equals(item.typeName)) {
                    GuideActions.openArticle(item.targetId, activity);
                } else {
                    // A category tile holds the category in id, an article list its parent article
                    // in targetId.
                    int articleKey = "ancillary_article_category".equals(item.typeName) ? item.id : item.targetId;
                    Navigator.showArticleTree(item.title, String.valueOf(articleKey), activity.getIntent(), -1, getChildFragmentManager());
                }
                break;
            case 26:
                // Top tours: the guide's tour subject in the pass tours' list.
                TaskRunner.execute(new BackgroundTask<Integer>() {
                    @Override
                    protected Integer compute() {
                        return GuideSubject.getSubjectIdOfType("tour", DatabaseHelper.getInstance(activity.getApplicationContext()));
                    }

                    @Override
                    public void onResult(Integer subjectId) {
                        if (!isActivityGone() && subjectId != null && subjectId > 0) {
                            Navigator.openBrowserList(GuideBrowserListPassTourActivity.class, subjectId, activity);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
}
