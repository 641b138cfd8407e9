package com.velbevik.view.travel.voyage.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.model.AncillaryItem;
import com.velbevik.guide.AncillaryInfo;
import com.velbevik.tools.ViewUtils;
import com.runawaytrips.guides.alicante.R;

/**
 * Last row of the voyage list: the group's satisfaction survey, named by its ancillary.
 */
public class SatisfactionSurveyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface SurveyListener {
        void onSurveyClick();
    }

    private final SurveyListener listener;
    private final TextView titleView;

    public SatisfactionSurveyHolder(View itemView, SurveyListener listener) {
        super(itemView);
        this.listener = listener;
        titleView = itemView.findViewById(R.id.surveyTitleTV);
        itemView.setOnClickListener(this);
    }

    /**
     * The survey's name comes from the ancillary in the ZANCIDASATIS column, which holds the
     * group's survey on every row; a cursor not on a row is moved to the first one.
     */
    public void bind(Context context, Cursor cursor) {
        AncillaryItem survey = null;
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
                cursor.moveToFirst();
            }
            survey = AncillaryInfo.readAncillaryFromColumn("ZANCIDASATIS", cursor, context);
        }
        ViewUtils.setTextOrHide(titleView, survey != null ? survey.name : null);
    }

    @Override
    public void onClick(View view) {
        ViewUtils.debounceClick(view);
        listener.onSurveyClick();
    }
}
