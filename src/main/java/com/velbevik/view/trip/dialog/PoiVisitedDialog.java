/*
 * Asks a yes/no question about one POI whose name is filled in asynchronously. onViewCreated reads
 * the POI id from the arguments and wires both buttons to this dialog. onActivityCreated then
 * queries the POI name in the background and writes it into the view if the view still exists.
 * Each button reports its answer through notifyNegative or notifyPositive before dismissing.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

public class PoiVisitedDialog extends BaseDialogFragment implements View.OnClickListener{
    int poiId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_poi_visited_dialog, container);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Defaults to -1 when no id was passed.
        poiId = args.getInt("ID_POI_KEY", -1);
        view.findViewById(R.id.noBtn).setOnClickListener(this);
        view.findViewById(R.id.yesBtn).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started from onActivityCreated, which runs after onViewCreated has set poiId.
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return Poi.getPoiName(poiId, DatabaseHelper.getInstance(getContext()));
            }

            @Override
            public void onResult(Object result) {
                String poiName = (String) result;
                super.onResult(poiName);
                if(isActivityGone()){
                    return;
                }
                // getView can be null if the view was destroyed while the query ran.
                View view = getView();
                if(view != null) {
                    TextView poiNameTV = view.findViewById(R.id.poiNameTV);
                    poiNameTV.setText(poiName);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.noBtn:
                // The answer is reported before dismiss, while the dialog is still attached.
                notifyNegative(this);
                dismiss();
                break;
            case R.id.yesBtn:
                notifyPositive(this);
                dismiss();
                break;
        }
    }
}
