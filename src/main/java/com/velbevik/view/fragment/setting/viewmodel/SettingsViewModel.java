package com.velbevik.view.fragment.setting.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.InfoItem;
import com.velbevik.guide.LegalDocument;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Rows of the settings list of the guide list screen. Each row's id selects its action in
 * SettingsMenuDialogFragment, its subtitle is the icon glyph and, for the legal documents, the
 * description is the link.
 */
public class SettingsViewModel extends AndroidViewModel {

    public final SettingsItems items;

    public SettingsViewModel(@NonNull Application application) {
        super(application);
        items = new SettingsItems(application);
    }

    /**
     * The list, loaded off the main thread when first observed and again on refresh, so the labels
     * follow a language change.
     */
    public static final class SettingsItems extends LiveData<ArrayList<InfoItem>> {
        private final Context context;

        SettingsItems(Context context) {
            this.context = context;
        }

        @Override
        protected void onActive() {
            super.onActive();
            if (getValue() == null) {
                refresh();
            }
        }

        public void refresh() {
            TaskRunner.execute(new BackgroundTask<ArrayList<InfoItem>>() {
                @Override
                protected ArrayList<InfoItem> compute() {
                    return load(context);
                }

                @Override
                public void onResult(ArrayList<InfoItem> result) {
                    // A failed load (null) keeps the rows already shown.
                    if (result != null) {
                        setValue(result);
                    }
                }
            });
        }

        static ArrayList<InfoItem> load(Context context) {
            final DatabaseHelper helper = DatabaseHelper.getInstance(context);
            final ArrayList<InfoItem> data = new ArrayList<>();

            data.add(new InfoItem(-100, context.getString(R.string.Settings), " 1 "));
            data.add(new InfoItem(-106, context.getString(R.string.Update_Content___Sync), " N "));
            data.add(new InfoItem(-10003, context.getString(R.string.Updates), " N "));
            data.add(new InfoItem(-108, context.getString(R.string.Restore_purchased_guides), context.getString(R.string.downloadIcon)));

            // The FAQ row appears only when the selected guide has the FAQ article its click shows.
            if (!StringUtils.isEmpty(ArticleInfo.getArticleHtml(11, helper))) {
                data.add(new InfoItem(22, context.getString(R.string.FAQ), " q "));
            }

            data.add(new InfoItem(6, context.getString(R.string.About), " t "));

            for (LegalDocument doc : LegalDocument.listLegalDocuments(helper)) {
                data.add(new InfoItem(doc.getSortKey(), doc.getTitle(context.getResources()), doc.getSeparator(), doc.description));
            }
            return data;
        }
    }
}
