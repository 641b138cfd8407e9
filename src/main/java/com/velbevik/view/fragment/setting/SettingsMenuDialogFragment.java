/*
 * Full-screen settings menu dialog whose rows come from a SettingsViewModel list turned into an
 * ItemAdapter. Each row's click is dispatched on the item's numeric id to rating, web pages, help
 * HTML, updates, about, the settings container, or restoring purchases. When a nested settings
 * screen reports a change, settingsChanged is set and the list refreshed. On dismissal that flag
 * starts the download service and passes the change up to the parent fragment or activity. Dialog
 * actions go to the host activity, with the logout id handled as logOut.
 */
package com.velbevik.view.fragment.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.DownloadService;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.InfoItem;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.setting.viewmodel.SettingsViewModel;
import com.velbevik.view.web.WebPageOpener;
import com.velbevik.tools.AppSession;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class SettingsMenuDialogFragment extends BaseDialogFragment implements GeneralSettingsFragment.SettingsChangeListener {

    /**
     * Package-visible so the static showItems can set its adapter. It is released and nulled in
     * onDestroy, and showItems checks for that null.
     */
    StickyListHeadersRecyclerGridView recyclerView;
    private TextView poweredByText;
    private TextView logoutButton;
    private TextView loggedAsText;
    private SettingsViewModel viewModel;
    /**
     * Set only by onSettingsChanged and read in onDismiss. It is never reset, so it stays true for
     * the rest of this instance's life.
     */
    private boolean settingsChanged;

    public static void show(FragmentManager fm) {

        // Dismisses any dialog already shown under this tag, so only one menu is open.
        BaseDialogFragment.dismissExisting(fm, SettingsMenuDialogFragment.class.toString());

        SettingsMenuDialogFragment f = new SettingsMenuDialogFragment();
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // Both flags are stored as false; the FAQ and about handlers read show_best_app_new back
        // from these arguments.
        args.putBoolean("show_best_app_new", false);
        args.putBoolean("onLanguageChange", false);
        f.setArguments(args);
        f.show(fm, SettingsMenuDialogFragment.class.toString());
    }

    /**
     * Ignores dismissal notices, unlike SettingsContainerFragment, which forwards them to the
     * activity.
     */
    @Override
    public final void onDialogDismissed(int taskId) {}

    @Override
    public final void onDialogAction(int actionId, String tag, Object extra) {
        if(actionId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).logOut();
        } else {
            ((BaseMtripActivity) getActivity()).onDialogAction(actionId, tag, extra);
        }

    }

    @Override
    public final void onDialogCancel(int actionId, String tag, Object extra) {
        ((BaseMtripActivity) getActivity()).onDialogCancel(actionId, tag, extra);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.guide_container_panel_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsBackClickListener(this));

        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, false, 1, getContext());

        logoutButton = view.findViewById(R.id.logoutBtn);
        loggedAsText = view.findViewById(R.id.loggedAsTv);
        poweredByText = view.findViewById(R.id.poweredByMtripTV);
        // Shows the version line built from the app's version name; the logout button and
        // logged-as text stay hidden in this menu.
        poweredByText.setVisibility(View.VISIBLE);
        poweredByText.setText(getString(R.string.Powered_by_mTrip___V_VALUE_, CursorUtils.getVersionName(getContext())));
        logoutButton.setVisibility(View.GONE);
        loggedAsText.setVisibility(View.GONE);
        // Scopes the view model to this fragment so it survives a configuration change. Observing
        // with the view lifecycle owner stops delivery once the view is destroyed.
        viewModel = ViewModelProviders.of(this, null).get(SettingsViewModel.class);
        viewModel.items.observe(getViewLifecycleOwner(), new SettingsItemsObserver(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }

        loggedAsText = null;
        logoutButton = null;
        poweredByText = null;
        viewModel = null;
    }

    @Override
    public final void onSettingsChanged() {
        // Records the change for onDismiss and asks the view model's list to reload so the rows
        // are rebuilt.
        settingsChanged = true;
        viewModel.items.refresh();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a change made while this menu was open restarts the download service and notifies
        // upward. The parent fragment takes precedence over the activity, and neither is notified
        // unless it implements the listener.
        if (settingsChanged) {
            DownloadService.start(getContext(), true);
            if (getParentFragment() instanceof GeneralSettingsFragment.SettingsChangeListener) {
                ((GeneralSettingsFragment.SettingsChangeListener) getParentFragment()).onSettingsChanged();
            } else if (getActivity() instanceof GeneralSettingsFragment.SettingsChangeListener) {
                ((GeneralSettingsFragment.SettingsChangeListener) getActivity()).onSettingsChanged();
            }
        }
    }

    // Shows the loaded items only while the list still exists and the fragment is attached.
    static void showItems(SettingsMenuDialogFragment fragment, ArrayList list) {
        // A null or empty list keeps whatever adapter was set before. fragment.new is required
        // because ItemAdapter is an inner class bound to this fragment instance.
        if (fragment.recyclerView != null && list != null && !list.isEmpty() && !fragment.isActivityGone()) {
            fragment.recyclerView.setAdapter(fragment.new ItemAdapter(list));
        }
    }

    /**
     * Inner class, so clicks use the enclosing fragment's context, arguments and fragment
     * managers. The item field is set on each bind, and a null item makes a click do nothing.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView iconView;
        final TextView titleView;
        InfoItem item;

        public ItemViewHolder(View itemView) {
            super(itemView);

            itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);

            iconView = itemView.findViewById(R.id.itemIconIV);
            titleView = itemView.findViewById(R.id.itemTitleTV);

            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {

            InfoItem info = this.item;
            if (info == null) {
                return;
            }

            int id = info.id;
            // Dispatch is on the id alone, and an id matching none of these branches is ignored.
            // The -1000 and -1002 branches pass the id itself and the item's description to the
            // web page opener.
            if (id == -106) {

                // The session is initialised before its guideId is read for the rating screen.
                AppSession.init(getContext());
                RatingHelper.open(getActivity(), false, false, AppSession.guideId);

            } else if (id == -1000 || id == -1002) {
                WebPageOpener.open(id, info.description, true, false, false, getChildFragmentManager());
            } else if (id == 22) {
                // FAQ shows article 11 from the database with the storage root's files folder as
                // base URL. It opens on the activity's fragment manager rather than this dialog's
                // child manager.
                Navigator.showHtmlDialog(
                        getString(R.string.FAQ),
                        ArticleInfo.getArticleHtml(11, DatabaseHelper.getInstance(getContext())),
                        "file://" + FileStorage.getInstance(getContext()).getRootPath() + "/files",
                        -1,
                        false,
                        getArguments().getBoolean("show_best_app_new", true),
                        getActivity().getSupportFragmentManager());
            } else if (id == -10003) {
                DownloadService.start(getContext(), true);
                UpdatesFragment.show(getChildFragmentManager());
            } else if (id == 6) {//ABOUT

                // compute loads the about HTML from the database. onResult shows it under this
                // dialog only if the activity is still there and the text is non-empty.
                TaskRunner.execute(new BackgroundTask<String>() {

                    @Override
                    public final void onResult(String about) {

                        if (isActivityGone() || StringUtils.isEmpty(about)) {
                            return;
                        }

                        Navigator.showHtmlDialog(getString(R.string.About),
                                about,
                                "file://" + FileStorage.getInstance(getContext()).getRootPath() + "/files",
                                -1,
                                false,
                                getArguments().getBoolean("show_best_app_new", false),
                                getChildFragmentManager());
                    }

                    @Override
                    public final String compute() throws Exception {
                        return ArticleInfo.getAboutHtml(DatabaseHelper.getInstance(getContext()));
                    }
                });
            } else if (id == -100) {
                // Opening the container under this menu's child manager makes this menu its parent
                // fragment, so its settings changes reach onSettingsChanged here.
                SettingsContainerFragment.show(getChildFragmentManager());
            }else if(id == -108) {
                // The restore starts only when ensureConnected returns true for the given offline
                // message.
                if(((BaseMtripActivity) getActivity()).ensureConnected(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                    ((BaseMtripActivity) getActivity()).doRestorePrevious();
                }
            }
        }
    }

    /**
     * Adapter over a fixed list of InfoItem; every row uses the single view type 0 and the
     * more_panel_list_item layout.
     */
    final class ItemAdapter extends RecyclerView.Adapter {
        private final ArrayList<InfoItem> items;

        private ItemAdapter(ArrayList<InfoItem> items) {
            this.items = items;
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder v = (ItemViewHolder) viewHolder;
            InfoItem item = getItem(position);
            v.item = item;
            if (item != null) {
                // The subtitle fills the icon text view, trimmed and with null shown as empty.
                v.iconView.setText(StringUtils.nullToEmpty(item.subtitle).trim());
                v.titleView.setText(item.title);
                v.iconView.setTextColor(ContextCompat.getColor(getContext(), R.color.moreTabTextColor));
            }
        }

        @Override
        public final long getItemId(int p) {
            InfoItem item = getItem(p);
            // Row ids are the item ids, with -1 for an out-of-range position.
            return item != null ? item.id : -1L;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private InfoItem getItem(int i) {
            // Returns null instead of throwing for negative or too-large positions, for example
            // position 5 of a 5-item list.
            return i >= 0 && items != null && i < items.size() ? items.get(i) : null;
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t)        {
            return new ItemViewHolder(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.more_panel_list_item, p, false));
        }

        @Override
        public final int getItemViewType(int i) {
            return 0;
        }

    }
}
