/*
 * Opens a small action sheet for one trip visit, with rows for more info, delete and directions.
 * The visit, subject, list position, source key and delete permission travel in the arguments and
 * are read back in onCreate. Row clicks go to a PoiActionsListener, looked up first on the parent
 * fragment and then on the activity, and then the dialog closes. A background task loads the POI
 * name, its location and the delete rules, then fills in the name and turns the direction and
 * delete rows on or off.
 */
package com.velbevik.view.trip.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.guide.Trip;
import com.velbevik.guide.TripVisit;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.UUID;

public class ActivityDialogs extends BaseDialogFragment {

	private String sourceKey;

	/**
	 * Package-private so that the click listener classes in this package can read them.
	 */
	int subjectId;
	int visitId;
	int positionPoi;
	private boolean canDelete;
	private boolean deleteAllowed;

	/**
	 * Implemented by the parent fragment or the activity; if neither implements it, a click only
	 * dismisses the sheet.
	 */
	public interface PoiActionsListener {
		void onMoreInfo(int visitId, int subjectId, int position);

		void onDeleteVisit(int visitId);

		void onDirections(int visitId);
	}

	/**
	 * Host of the trip's activities: told when a visit changed, and asked to show or add a place.
	 */
	public interface Listener {
		void onItemChanged(int type, int poi, int value);

		void showDetail(int poiId);

		void addToTrip(int poiId);
	}

	/**
	 * Creates a private place named name and appends its visit to the trip, on dayNumber or, for
	 * -1, the trip's current day, in the current period. Returns the place's pk, or -1 when
	 * nothing was created.
	 */
	public static int createActivity(Context context, Trip trip, boolean track, int dayNumber, String name, boolean isPremium) {
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		Poi poi = new Poi();
		poi.localId = "local_" + UUID.randomUUID().toString();
		poi.name = name;
		poi.subjectId = 900000;
		if (!Poi.save(poi, db)) {
			return -1;
		}
		int poiPk = Poi.loadByLocalId(db, poi.localId);
		int day = dayNumber > 0 ? dayNumber : trip.currentDay;
		return TripVisit.appendVisit(poiPk, day, trip.currentPeriod, trip.pk, track, db) ? poiPk : -1;
	}

	/**
	 * Stamps the trip that gained the place poiId, found by pk, else by share id, so the next sync
	 * sends it.
	 */
	public static void onActivityChanged(final Context context, final int tripPk, final int tripShareId, final int poiId) {
		TaskRunner.execute(new BackgroundTask<Void>() {
			@Override
			public Void compute() throws Exception {
				ContentValues values = new ContentValues();
				values.put("ZUPDATEDAT", System.currentTimeMillis());
				DatabaseHelper db = DatabaseHelper.getInstance(context);
				if (db.update("ZTRIP", "Z_PK=?", values, new String[]{String.valueOf(tripPk)}) <= 0 && tripShareId > 0) {
					db.update("ZTRIP", "ZIDSHARE=?", values, new String[]{String.valueOf(tripShareId)});
				}
				return null;
			}
		});
	}

	public static void show(int id, int subjectId, String sourceKey, int position, FragmentManager fragmentManager) {
		// The plain show always allows deletion.
		showWithDelete(id, subjectId, sourceKey, position, true, fragmentManager);
	}

	public static void showWithDelete(int id, int subjectId, String sourceKey, int position, boolean canDelete, FragmentManager fragmentManager) {

		// Clears other dialogs from the manager first, so only one sheet is open.
		BaseDialogFragment.removeDialogs(fragmentManager);
		ActivityDialogs frag = new ActivityDialogs();
		frag.setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("KY_CURRENT_SUBJECT", subjectId);
		bundle.putInt("KY_ID_VISIT", id);
		bundle.putInt("CURRENT_POSITION_POI", position);
		bundle.putString("KY_KEY_SOURCE", sourceKey);
		bundle.putBoolean("canDeleteVisit", canDelete);
		frag.setArguments(bundle);

		frag.show(fragmentManager, ActivityDialogs.class.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys give -1 for the ids and false for canDelete.
			this.subjectId = bundle.getInt("KY_CURRENT_SUBJECT", -1);
			this.positionPoi = bundle.getInt("CURRENT_POSITION_POI", -1);
			this.visitId = bundle.getInt("KY_ID_VISIT", -1);
			this.sourceKey = bundle.getString("KY_KEY_SOURCE");
			this.canDelete = bundle.getBoolean("canDeleteVisit");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trip_activity_poi_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.moreInfoRow).setOnClickListener(v -> {
			if (getParentFragment() instanceof PoiActionsListener) {
				((PoiActionsListener) getParentFragment()).onMoreInfo(visitId, subjectId, positionPoi);
			} else if (getActivity() instanceof PoiActionsListener) {
				((PoiActionsListener) getActivity()).onMoreInfo(visitId, subjectId, positionPoi);
			}
			dismiss();
		});

		// This row reports the visit for deletion straight away, without the confirmation that the
		// delete row shows, and only when the delete row is offered.
		view.findViewById(R.id.rateItRow).setOnClickListener(v -> {
			if (deleteAllowed && getParentFragment() instanceof PoiActionsListener) {
				((PoiActionsListener) getParentFragment()).onDeleteVisit(visitId);
			} else if (deleteAllowed && getActivity() instanceof PoiActionsListener) {
				((PoiActionsListener) getActivity()).onDeleteVisit(visitId);
			}
			dismiss();
		});

		TaskRunner.runAsync(new BackgroundTask() {
			@Override
			public final void onResult(Object result) {
				final Object[] storeInfoTab = (Object[]) result;
				try {
					// Only a five-slot array from compute is used; anything else leaves the layout
					// as inflated.
					if (storeInfoTab != null && storeInfoTab.length == 5) {

						// The sheet may have closed while the query ran, and its views must not be
						// touched then.
						if (ActivityDialogs.this.isActivityGone())
							return;

						final View view = getView();
						final String poiName = storeInfoTab[0].toString();
						((TextView) view.findViewById(R.id.poiNameTV)).setText(poiName);

						final int lightGreyColor = ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor);

						// This flag is true when the POI has no location, and then the row's icon
						// and text turn light grey with no listener. When a location exists, a
						// DirectionClickListener is attached.
						final boolean hasCoordinates = !StringUtils.toBoolean(storeInfoTab[2]);

						if (!hasCoordinates)
							view.findViewById(R.id.directionRow).setOnClickListener(new DirectionClickListener(ActivityDialogs.this));
						else {
							((TextView) view.findViewById(R.id.iconDirection)).setTextColor(lightGreyColor);
							((TextView) view.findViewById(R.id.iconDirectionTV)).setTextColor(lightGreyColor);
						}

						// Slot 3 holds canDelete and slot 4 is always false. So the row is hidden
						// when deletion is not allowed, and otherwise only when the selected trip
						// is a template (slot 1). Example: canDelete true on a non-template trip
						// gets the delete listener.
						boolean isDeletable = !StringUtils.toBoolean(storeInfoTab[3]);
						boolean isTemplate = StringUtils.toBoolean(storeInfoTab[4]);
						if (isDeletable || isTemplate)
							view.findViewById(R.id.deleteRow).setVisibility(View.GONE);
						else {
							final boolean isShared = StringUtils.toBoolean(storeInfoTab[1]);
							if (isShared) {
								view.findViewById(R.id.deleteRow).setVisibility(View.GONE);
							} else {
								view.findViewById(R.id.deleteRow).setOnClickListener(new DeleteVisitClickListener(ActivityDialogs.this));
								deleteAllowed = true;
							}
						}
					}
				} catch (Exception e1) {
					// A failure while filling the views is logged, and the sheet keeps its
					// inflated state.
					ErrorLogger.log(e1, false);
				}
			}

			@Override
			public final Object compute() throws Exception {
				final DatabaseHelper db = DatabaseHelper.getInstance(getContext());
				Poi poi = Poi.getByVisit(ActivityDialogs.this.visitId, DatabaseHelper.getInstance(getContext()));
				// The slots are 0 name, 1 the selected trip's template flag, 2 has a location, 3
				// may delete and 4 constant false; onResult reads them by these indexes.
				final Object[] storeInfo = new Object[5];
				storeInfo[0] = Poi.getName(ActivityDialogs.this.visitId, db);
				storeInfo[1] = Trip.getCurrent(db).isTemplate;
				storeInfo[2] = poi != null && poi.h();
				boolean deletable = false;
				if (ActivityDialogs.this.canDelete) {
					// The settings refresh runs only when deletion is allowed.
					AppSettings.get();
					deletable = true;
				}
				storeInfo[3] = deletable;
				storeInfo[4] = false;
				return storeInfo;
			}
		});
	}
}
