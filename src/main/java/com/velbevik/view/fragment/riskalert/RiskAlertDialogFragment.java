/*
 * Shows one risk alert as a full-screen web dialog built from a JSON string. show turns the JSON
 * into HTML for the web view and also keeps the raw JSON under risk_data. onViewCreated parses
 * that JSON again to fill the header: the title, a speedometer gauge scaled 0–100, a risk-level
 * label, a translated category and, when a location is known, a map button. The map button toggles
 * a DetailMapFragment inside mapContainer, and mapExpanded plus the MotionLayout progress decide
 * how many lines the title may use.
 */
package com.velbevik.view.fragment.riskalert;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.anastr.speedviewlib.Speedometer;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.CoordinateUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.map.googlemap.DetailMapFragment;
import com.velbevik.view.fragment.travel.ScoreSpeedView;
import com.velbevik.view.fragment.travel.notification.message.NotificationMessage;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebPageOpener;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * The "worldaware" provider takes its own path in both the HTML builder and the header setup.
 * Every other provider uses the generic fields.
 */
public class RiskAlertDialogFragment extends WebPageOpener
{
    private TextView titleView;

    private MotionLayout riskAlertLayout;
    /**
     * True while the detail map is showing. updateMaxLines then keeps the title at two lines,
     * whatever the motion progress is.
     */
    private boolean mapExpanded;
    private ViewGroup mapContainer;

    public RiskAlertDialogFragment()
    {
    }


    public static void prepare()
    {
    }

    public static void show(final String riskData, FragmentManager fragmentManager,
            Context context)
    {
        // The random number makes the tag unique for each call and is also passed to
        // createArguments.
        int rand = new Random().nextInt();
        final String tag = RiskAlertDialogFragment.class.toString() + rand;
        BaseDialogFragment.dismissExisting(fragmentManager, tag);
        RiskAlertDialogFragment riskAlert = new RiskAlertDialogFragment();
        riskAlert.setStyle(0,
                R.style.Theme_Mtrip_Dialog_FullScreen);
        String html = buildRiskHtml(riskData, context);

        Bundle args = createArguments(rand, null, false, html, "", false, -18, null, false, -1, false, false, null, true,
                false, false);
        // Kept separately so onViewCreated can parse the original JSON again rather than the HTML.
        args.putString("risk_data", riskData);
        riskAlert.setArguments(args);
        riskAlert.show(fragmentManager, tag);
    }

    /**
     * Non-worldaware alerts are built as content, then advice, then links. The bold Advice heading
     * is added only when content is non-empty, so advice alone appears without a heading. A
     * JSONException, for example from invalid JSON, is logged and yields an empty string.
     */
    private static String buildRiskHtml(String riskData, Context context)
    {
        try
        {
            JSONObject jsonRisk = new JSONObject(riskData);
            if ("worldaware".equalsIgnoreCase(jsonRisk.optString("provider")))
            {
                return " <div style=\"padding:0px 10px\"> <br> " +
                        buildWAContentHtml(jsonRisk) +
                        " </div> ";
            }
            String html = StringUtils.normalize(
                    jsonRisk.optString("content"));
            String advice = jsonRisk.optString("advice");
            if (!StringUtils.isEmpty(advice))
            {
                if (!StringUtils.isEmpty(html))
                {
                    html += "<br><br>";
                    html += HtmlUtils.bold(context.getString(R.string.Advice));
                    html += "<br>";
                }
                html += StringUtils.normalize(advice);
            }
            html += "<br><br>";
            // Links are separated by semicolons, and empty pieces are skipped. Example: "a;;b"
            // produces two links, each followed by a space.
            String[] prescriptions = jsonRisk.optString("links").split(";");
            for (String link : prescriptions)
            {
                if (!StringUtils.isEmpty(link))
                {
                    html += HtmlUtils.link(link);
                    html += " ";
                }
            }
            return " <div style=\"padding:0px 10px\"> <br> " + html + " </div> ";
        }
        catch (final JSONException e)
        {
            ErrorLogger.log(e, false);
        }
        return "";
    }

    /**
     * For each entry in contents, the list items are written first and then the sub-content items,
     * followed by a break. A missing contents, listContents or subContents array ends its loop at
     * once, because of the null test in the loop condition.
     */
    private static String buildWAContentHtml(JSONObject jsonRisk) throws JSONException
    {
        StringBuilder html = new StringBuilder();
        // %s = gist text.
        html.append(String.format("%s<br><br>", jsonRisk.optString("gist")));
        JSONArray contents = jsonRisk.optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++)
        {
            JSONObject content = contents.optJSONObject(i);
            JSONArray contentListContents = content.optJSONArray("listContents");
            for (int j = 0; contentListContents != null && j < contentListContents.length(); j++)
            {
                JSONObject listContent = contentListContents.optJSONObject(j);
                String subTitle = listContent.optString("subTitle");
                JSONArray contentDescriptions = listContent.optJSONArray("descriptions");
                // An item with no descriptions adds nothing at all, not even its subtitle.
                if (contentDescriptions != null && contentDescriptions.length() > 0)
                {
                    // <strong>%s</strong> -> Subtitle.
                    // %s -> description.
                    if (!StringUtils.isEmpty(subTitle))
                    {
                        html.append(String.format("<br><strong>%s</strong>",
                                subTitle));
                    }
                    for (int k = 0; k < contentDescriptions.length(); k++)
                    {
                        String description = contentDescriptions.optString(k, "");
                        if (!StringUtils.isEmpty(description))
                        {
                            // List-item descriptions are joined inline with spaces. Sub-content
                            // descriptions below are instead written each on its own line.
                            html.append(String.format(" %s ", description));
                        }
                    }
                }
            }
            JSONArray contentSubContents = content.optJSONArray("subContents");
            for (int j = 0; contentSubContents != null && j < contentSubContents.length(); j++)
            {
                JSONObject subContent = contentSubContents.optJSONObject(j);
                String subSubTitle = subContent.optString("subTitle");
                JSONArray subContentDescriptions = subContent.optJSONArray("descriptions");
                if (subContentDescriptions != null && subContentDescriptions.length() > 0)
                {
                    // <strong>%s</strong> -> Subtitle.
                    // %s -> description.
                    if (!StringUtils.isEmpty(subSubTitle))
                    {
                        html.append(String.format("<br><strong>%s</strong>",
                                subSubTitle));
                    }
                    for (int k = 0; k < subContentDescriptions.length(); k++)
                    {
                        String description = subContentDescriptions.optString(k, "");
                        if (!StringUtils.isEmpty(description))
                        {
                            html.append(String.format("<br> %s ", description));
                        }
                    }
                    // A break closes each sub-content item that had descriptions.
                    html.append("<br>");
                }
            }
            html.append("<br>");
        }
        // %s -> start and end date.
        html.append(String.format("<br> Valid from %s to %s",
                jsonRisk.optString("beginDate"), jsonRisk.optString("endDate")));
        return html.toString();
    }

    @Override
    public final int getLayoutId()
    {
        return R.layout.web_view_risk_alert_dialog;
    }

    @Override
    public final boolean isFullScreen()
    {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setScrollContainer(false);
        mapContainer = view.findViewById(R.id.mapLL);
        // The map area stays hidden until the map button is pressed.
        mapContainer.setVisibility(View.GONE);
        titleView = view.findViewById(R.id.titleTV);

        riskAlertLayout = view.findViewById(R.id.riskAlertML);
        // Starts in the start state. Every transition callback then recomputes the title's line
        // limit from the current progress.
        riskAlertLayout.transitionToStart();
        riskAlertLayout.setTransitionListener(new MotionLayout.TransitionListener()
        {
            @Override
            public final void onTransitionStarted(MotionLayout motionLayout, int startId, int endId)
            {
                updateMaxLines(motionLayout.getProgress());
            }

            @Override
            public final void onTransitionChange(MotionLayout motionLayout, int startId, int endId,
                    float v)
            {
                updateMaxLines(motionLayout.getProgress());
            }

            @Override
            public final void onTransitionCompleted(MotionLayout motionLayout, int currentId)
            {
                updateMaxLines(motionLayout.getProgress());
            }

            @Override
            public final void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress)
            {
                updateMaxLines(motionLayout.getProgress());
            }
        });

        // Without arguments, the risk-level block is hidden. When arguments exist but risk_data is
        // empty, the block keeps its layout default.
        Bundle args = getArguments();
        if (args != null) {
            try
            {
                String riskData = args.getString("risk_data");
                if (!StringUtils.isEmpty(riskData))
                {
                    final JSONObject jsonRisk = new JSONObject(riskData);
                    if ("worldaware".equalsIgnoreCase(jsonRisk.optString("provider"))) {
                        titleView.setText(jsonRisk.optString("name"));
                        // Set risk level
                        view.findViewById(R.id.delayIndexLL).setVisibility(View.VISIBLE);
                        JSONObject intelType = jsonRisk.optJSONObject("intelType");
                        // The gauge value is intelType.id × 20, kept within 0–100. Examples: id 3
                        // gives 60, id 7 gives 140, which is clamped to 100, and a missing
                        // intelType gives 0.
                        int id = intelType != null ? intelType.optInt("id") : 0;
                        int value = Math.max(0, id) * 20;
                        value = Math.min(100, Math.max(0, value));
                        Speedometer speedometer = view.findViewById(R.id.pointerSpeedometer);
                        ScoreSpeedView scoreSpeedView = new ScoreSpeedView(getContext());
                        speedometer.setIndicator(scoreSpeedView.setSpeed(value));
                        speedometer.setVisibility(View.VISIBLE);
                        speedometer.setSpeedAt(value);
                        if (intelType != null) {
                            ((TextView)view.findViewById(R.id.riskLevelTV)).setText(StringUtils.normalize(intelType.optString("name")).toUpperCase());
                        }
                        JSONObject category = jsonRisk.optJSONObject("category");
                        // A missing category gives an empty name, which is then passed to the
                        // translation lookup.
                        final String categoryName = StringUtils.normalize(category != null ? category.optString("name") : "");
                        String localizedName = NotificationMessage.getAdviceCategoryTranslation(categoryName, getContext());
                        ((TextView)view.findViewById(R.id.delayIndexTV)).setText(localizedName.toUpperCase());
                        JSONArray geoCircles = jsonRisk.optJSONArray("geoCircles");
                        // The map button appears only when the alert already has at least one geo
                        // circle, and it passes the whole alert JSON to the map.
                        if (geoCircles != null && geoCircles.length() > 0) {
                            View btnMap = view.findViewById(R.id.mapBtn);
                            btnMap.setVisibility(View.VISIBLE);
                            btnMap.setOnClickListener(v -> showMapFragment(jsonRisk.toString()));
                        }
                    } else {
                        titleView.setText(jsonRisk.optString("title"));
                        // Set risk level
                        view.findViewById(R.id.delayIndexLL).setVisibility(View.VISIBLE);
                        // A negative or missing risk_level counts as 0. Example: level 4 gives a
                        // gauge value of 80 and the HIGH_RISK label.
                        final int riskLevel = Math.max(0, jsonRisk.optInt("risk_level"));
                        int value = riskLevel * 20;

                        value = Math.min(100, Math.max(0, value));
                        Speedometer speedometer = view.findViewById(R.id.pointerSpeedometer);
                        ScoreSpeedView scoreSpeedView = new ScoreSpeedView(getContext());
                        speedometer.setIndicator(scoreSpeedView.setSpeed(value));
                        speedometer.setVisibility(View.VISIBLE);
                        speedometer.setSpeedAt(value);
                        // The two providers differ only at level 3: stabilitas labels it
                        // MEDIUM_RISK, while the others label it MODERATE_RISK, as they do level
                        // 2. Levels 4 and 5 are HIGH_RISK, and any other value is LOW_RISK.
                        boolean isStabilitas = "stabilitas".equalsIgnoreCase(jsonRisk.optString("provider"));
                        String riskLevelStr;
                        if (isStabilitas) {
                            switch (riskLevel) {
                                case 5:
                                case 4:
                                    riskLevelStr = getString(R.string.HIGH_RISK);
                                    break;
                                case 3:
                                    riskLevelStr = getString(R.string.MEDIUM_RISK);
                                    break;
                                case 2:
                                    riskLevelStr = getString(R.string.MODERATE_RISK);
                                    break;
                                default:
                                    riskLevelStr = getString(R.string.LOW_RISK);
                                    break;
                            }
                        } else {
                            switch (riskLevel) {
                                case 5:
                                case 4:
                                    riskLevelStr = getString(R.string.HIGH_RISK);
                                    break;
                                case 2:
                                case 3:
                                    riskLevelStr = getString(R.string.MODERATE_RISK);
                                    break;
                                default:
                                    riskLevelStr = getString(R.string.LOW_RISK);
                                    break;
                            }
                        }

                        ((TextView)view.findViewById(R.id.delayIndexTV))
                                .setText(NotificationMessage
                                        .getAdviceCategoryTranslation(jsonRisk.optString("advice_category"), getContext()).toUpperCase());

                        ((TextView)view.findViewById(R.id.riskLevelTV)).setText(riskLevelStr);

                        // The provider logo is shown only for stabilitas alerts.
                        if (isStabilitas) {
                            view.findViewById(R.id.logoIV).setVisibility(View.VISIBLE);
                        }

                        // optDouble yields NaN when a key is missing, so the validity check
                        // decides whether a map can be offered.
                        final double lat = jsonRisk.optDouble("latitude");
                        final double lng = jsonRisk.optDouble("longitude");
                        if (CoordinateUtils.isValidCoordinate(lat, lng))
                        {
                            View btnMap = view.findViewById(R.id.mapBtn);
                            btnMap.setVisibility(View.VISIBLE);
                            // On click, a geoCircles entry built from the point is added to
                            // jsonRisk itself, and the updated JSON is passed to the map. Any
                            // failure is logged instead of being thrown.
                            btnMap.setOnClickListener(v -> {
                                try
                                {
                                    showMapFragment(jsonRisk.put("geoCircles",
                                            DetailMapFragment.createGeoCircleJson(lat, lng)).toString());
                                }
                                catch (Exception e)
                                {
                                    ErrorLogger.log(e, false);
                                }
                            });
                        }
                    }
                }
            }
            catch (final JSONException e)
            {
                ErrorLogger.log(e, false);
            }
        } else {
            view.findViewById(R.id.delayIndexLL).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches the map views and drops the view references once the dialog is destroyed.
        if (mapContainer != null)
        {
            mapContainer.removeAllViews();
            mapContainer = null;
        }
        titleView = null;
        riskAlertLayout = null;
    }

    @Override
    public final void dismissDialog()
    {
        dismiss();
    }

    @Override
    public final boolean onBackButtonUrl(String url)
    {
        // Only the back-button URL, compared without regard to case, closes the dialog and returns
        // true. Every other URL returns false and is left to the caller.
        if ("mtrip://back_button".equalsIgnoreCase(url))
        {
            dismiss();
            return true;
        }
        return false;
    }

    protected final void updateMaxLines(float progress) {
        // Example: while the map is collapsed, progress 0.95 limits the title to 2 lines and
        // progress 0.5 leaves it unlimited. While the map is expanded, the limit is always 2.
        titleView.setMaxLines(mapExpanded || progress > .9 ? 2 : Integer.MAX_VALUE);
    }

    /**
     * Each press toggles the map. The first press adds the map and expands, and later presses
     * alternate between hiding (collapse) and showing (expand). Arguments are set only when the
     * fragment is first created, so a reused map keeps the risk data it was given first.
     */
    private void showMapFragment(String riskData) {
        final String fragmentTag = "TC_MAP";

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment listFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (listFragment == null) {
            listFragment = new DetailMapFragment();
            Bundle args = new Bundle();
            args.putString("risk-data", riskData);
            listFragment.setArguments(args);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mapContainer.setVisibility(View.VISIBLE);
        if (!listFragment.isAdded()) {
            fragmentTransaction.add(R.id.map_fragment_container, listFragment, fragmentTag);
            setMapExpanded(true);
        } else {
            if (listFragment.isHidden()) {
                fragmentTransaction.show(listFragment);
                setMapExpanded(true);
            } else {
                // The container is hidden together with the fragment, so no empty space is left
                // behind.
                mapContainer.setVisibility(View.GONE);
                fragmentTransaction.hide(listFragment);
                setMapExpanded(false);
            }
        }

        fragmentTransaction.commit();
        // Runs the transaction at once, so the next press sees the updated added and hidden state.
        fragmentManager.executePendingTransactions();
    }

    private void setMapExpanded(boolean mapExpanded) {
        this.mapExpanded = mapExpanded;
        // The new flag is picked up by updateMaxLines through the transition listener's callbacks.
        riskAlertLayout.transitionToStart();
    }

}
