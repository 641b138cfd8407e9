/*
 * Binds point-of-interest and accommodation data into detail-screen views and runs the actions
 * those screens offer. Static methods fill tag chips, traveler cards and a traveler table from
 * JSON strings, and show or hide labelled blocks depending on whether their text is empty. They
 * also route info-item taps to dialogs or comment callbacks. Sharing, calendar export and
 * correction submission do their database or network work in a BackgroundTask's compute and touch
 * the UI only in onResult, and most of them first check that the host is still alive.
 * bindAccommodationCard drives the private traveler-row builders, which append to one TableLayout
 * in call order, so each header must be added before its rows.
 */
package com.velbevik.view.fragment.detail;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.EmailShareTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.services.RatingHelper;
import com.velbevik.guide.CityQueries;
import com.velbevik.guide.ItemDetails;
import com.velbevik.guide.Poi;
import com.velbevik.guide.PoiCorrection;
import com.velbevik.guide.TripVisit;
import com.velbevik.offline.share.IntentSender;
import com.velbevik.model.InfoType;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.PhotoDialog;
import com.velbevik.view.fragment.base.PoiCommentDialog;
import com.velbevik.view.record.ParsedRecord;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DetailViewHelper {

	/**
	 * Rebuilds the chip list from scratch on every call, so reused views never keep old tags. An
	 * empty or hidden tag string leaves the layout GONE with no children.
	 */
	public static void fillTags(final FlexboxLayout aTagFL, final String aTags, final boolean aHideTags) {
		
		if (aTagFL.getChildCount() > 0) aTagFL.removeAllViews();
		
		if (aHideTags || StringUtils.isEmpty(aTags)) {
			aTagFL.setVisibility(View.GONE);
			return;
		}

		// Tags arrive joined by the "---###---" marker and are shown in natural string order, e.g.
		// "Wifi---###---Pool" shows Pool, then Wifi. Arrays.asList is backed by the split array,
		// so sorting it in place works even though the list cannot grow.
		final List<String> anArrayList = Arrays.asList(aTags.split("---###---"));
		Collections.sort(anArrayList);

		for (String aS : anArrayList) {
			// Inflated with attachToRoot false so the layout parameters come from the
			// FlexboxLayout; the view is then added explicitly.
			final TextView aTagTV = ((TextView) LayoutInflater.from(aTagFL.getContext()).inflate(R.layout.voyage_transport_acco_tag_items, aTagFL, false));
			aTagTV.setText(aS);
			aTagFL.addView(aTagTV);
		}
		aTagFL.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs one of three share actions for the place: 0 emails it, 1 sends a plain-text share
	 * intent and 2 opens a calendar event editor; any other flag does nothing. Each action builds
	 * its payload from the database off the main thread. When a fragment is given, it is used for
	 * launching in preference to the activity.
	 */
	public static void handleShareAction(final Poi aPoi, int aFlag, final BaseMtripFragment aFrag, final BaseMtripActivity aActivity) {
		switch (aFlag) {
			case 0: {
				TaskRunner.execute(new BackgroundTask() {

					@Override
					public final Object[] compute() throws Exception {

						final DatabaseHelper aDb = DatabaseHelper.getInstance(aActivity.getApplicationContext());

						// The array order is the contract with onResult: id, a subject line of
						// city name and subtitle, an HTML body joined with "<br>", recipient
						// email, name, then image URL.
						return new Object[]{
								aPoi.id,
								CityQueries.getCityNameByPk(aPoi.cityId, aDb) + " | " + aPoi.subtitle,
								buildShareText("<br>", aPoi, aDb, aActivity),
								aPoi.email,
								aPoi.name,
								aPoi.imageUrl
						};
					}

					@Override
					public final void onResult(final Object aObj) {
						final Object[] aData = (Object[]) aObj;
						// A finished activity or a null payload skips both the email task and the
						// analytics event.
						if (aActivity.isFinishing() || aData == null) return;
						final EmailShareTask aEmailShareTask = new EmailShareTask(aActivity);
						// EmailShareTask receives the image URL (index 5) before the name (index
						// 4), so the arguments do not follow array order.
						aEmailShareTask.execute(aData[0], aData[1], aData[2], aData[3], aData[5], aData[4]);
						if (aPoi != null)
							EventAnalytics.logEvent(aActivity, "poi", "email", aPoi.id);
					}
				});
				break;
			}
			case 1: {
				TaskRunner.execute(new BackgroundTask() {

					@Override
					public final Intent compute() throws Exception {

						final Intent aShareIntent = new Intent(Intent.ACTION_SEND);

						// Same text as the email body, but joined with newlines because the share
						// intent carries plain text.
						final String aText = buildShareText("\n", aPoi, DatabaseHelper.getInstance(aActivity.getApplicationContext()), aActivity);

						aShareIntent.setType("text/plain");
						aShareIntent.putExtra(Intent.EXTRA_TEXT, aText);

						return aShareIntent;
					}

					@Override
					public final void onResult(final Object aObj) {
						final Intent aShareIntent = (Intent) aObj;
						if (aFrag != null) {
							IntentSender.send(aFrag, aShareIntent);
						} else {
							IntentSender.send(aShareIntent, aActivity);
						}
					}
				});
				break;
			}
			case 2: {

				TaskRunner.execute(new BackgroundTask() {

					@Override
					public final Intent compute() throws Exception {

						// A null place yields a null intent, which onResult ignores.
						if (aPoi == null) return null;

						final Intent anIntent = new Intent(Intent.ACTION_EDIT);

						// Only the first row fills the event times and description
						final Iterator anIterator = TripVisit.getAccommodationDisplayRows(aPoi, DatabaseHelper.getInstance(aActivity.getApplicationContext())).iterator();
						if (anIterator.hasNext()) {

							final String[] aRow = (String[]) anIterator.next();

							final String aBeginTimeStr = StringUtils.nullToEmpty(aRow[0]);
							final String anEndTimeStr = StringUtils.nullToEmpty(aRow[1]);
							StringUtils.nullToEmpty(aRow[2]);
							final String aReservation = StringUtils.nullToEmpty(aRow[3]);
							final String aRoomType = StringUtils.nullToEmpty(aRow[4]);
							final String aNotes = StringUtils.nullToEmpty(aRow[5]);
							final String aGeneralNotes = StringUtils.nullToEmpty(aRow[6]);
							final String aBenefits = StringUtils.nullToEmpty(aRow[7]);
							final String anExtraInfo = StringUtils.nullToEmpty(aRow[8]);

							// Times are stored as numeric strings, and an empty string becomes 0.
							// The > 1 checks below keep both 0 and 1 out of the intent, so those
							// values add no begin or end time.
							final long beginTime = StringUtils.isEmpty(aBeginTimeStr) ? 0 : Long.valueOf(aBeginTimeStr);
							final long endTime = StringUtils.isEmpty(anEndTimeStr) ? 0 : Long.valueOf(anEndTimeStr);

							if (beginTime > 1) anIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
							if (endTime > 1) anIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

							// Each non-empty field adds its own block. When the reservation is
							// empty, the text starts with the next present field's separator, e.g.
							// room type alone gives "\n\n<room label>\nDouble".
							String aDescription = "";

							if (!StringUtils.isEmpty(aReservation)) aDescription = aActivity.getString(R.string.Reservation___tow_points_) + "\n" + aReservation;
							if (!StringUtils.isEmpty(aRoomType)) aDescription += "\n\n" + aActivity.getString(R.string.Room_type_tow_points_) + "\n" + aRoomType;
							if (!StringUtils.isEmpty(aNotes)) aDescription += "\n\n\n" + aNotes;
							if (!StringUtils.isEmpty(aGeneralNotes)) aDescription += "\n\n\n" + aGeneralNotes;
							if (!StringUtils.isEmpty(aBenefits)) aDescription += "\n\n" + aActivity.getString(R.string.Benefits) + ":\n" + aBenefits;
							if (!StringUtils.isEmpty(anExtraInfo)) aDescription += "\n\n" + aActivity.getString(ToastUtils.getDetailLabelRes()) + ":\n" + anExtraInfo;

							anIntent.putExtra(CalendarContract.Events.DESCRIPTION, aDescription);
						}

						anIntent.putExtra(CalendarContract.Events.TITLE, aPoi.name);

						// ACTION_EDIT on Events.CONTENT_URI, with title and location extras, asks
						// a calendar app to open a new event prefilled with these values. Title
						// and location are set even when no display row exists.
						return anIntent.setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.EVENT_LOCATION, aPoi.address);
					}

					@Override
					public final void onResult(final Object aCalIntent) {

						// Only a live activity with a non-null intent starts the editor, through
						// the fragment when one was given.
						if (!aActivity.isFinishing() && aCalIntent != null)
							if (aFrag != null) aFrag.startActivity((Intent) aCalIntent);
							else aActivity.startActivity((Intent) aCalIntent);
					}
				});
				break;
			}
			default: {
				break;
			}
		}

	}

	/**
	 * Builds share text from the place name, one paragraph per accommodation row and the place
	 * address, each ended by aSeparator. Trace with "\n", name "Casa Sol", and one row with name
	 * "Casa Sol", city "Alicante", empty place city and link, and reservation "AB12": the result
	 * is "Casa Sol\nCasa Sol <to> Alicante\n<reservation label>\nAB12\n\n", then the address and
	 * "\n".
	 */
	private static String buildShareText(final String aSeparator, final Poi aPoi, final Database aDb, final BaseMtripActivity aActivity) {

		String aSb = aPoi.name + aSeparator;
		// Row columns are read by position: 0 name, 1 city, 3 reservation, 4 room type, 5
		// cancellation, 6 benefits, 7 place city, 8 link text, 9 notes, 10 full address. A row
		// shorter than 11 entries throws.
		for (String[] aRow : TripVisit.buildAccommodationDetailRows(aDb, aPoi, false)) {
			final String aPoiName = StringUtils.nullToEmpty(aRow[0]);
			final String aCityName = StringUtils.nullToEmpty(aRow[1]);
			StringUtils.nullToEmpty(aRow[2]);
			final String aReservation = StringUtils.nullToEmpty(aRow[3]);
			final String aRoomType = StringUtils.nullToEmpty(aRow[4]);
			final String aCancellationCond = StringUtils.nullToEmpty(aRow[5]);
			final String aBenefits = StringUtils.nullToEmpty(aRow[6]);
			final String aPoiCityName = StringUtils.nullToEmpty(aRow[7]);
			final String aLinkText = StringUtils.nullToEmpty(aRow[8]);
			final String aNotes = StringUtils.nullToEmpty(aRow[9]);
			final String aFullAddress = StringUtils.nullToEmpty(aRow[10]);

			aSb += aPoiName;
			// With a place city the line reads "name, placeCity <to> city"; without it, "name <to>
			// city".
			if (!StringUtils.isEmpty(aPoiCityName)) aSb += ", " + aPoiCityName + " " + aActivity.getString(R.string.to);
			else aSb += " " + aActivity.getString(R.string.to);
			aSb += " " + aCityName;
			if (!StringUtils.isEmpty(aLinkText)) aSb += ", " + aLinkText;
			if (!StringUtils.isEmpty(aReservation)) aSb += aSeparator + aActivity.getString(R.string.Reservation___tow_points_) + aSeparator + aReservation + aSeparator;
			if (!StringUtils.isEmpty(aRoomType)) aSb += aSeparator + aActivity.getString(R.string.Room_type_tow_points_) + aSeparator + aRoomType + aSeparator;
			if (!StringUtils.isEmpty(aCancellationCond)) aSb += aSeparator + aSeparator + aCancellationCond + aSeparator;
			if (!StringUtils.isEmpty(aBenefits)) aSb += aSeparator + aBenefits + aSeparator;
			if (!StringUtils.isEmpty(aNotes)) aSb += aSeparator + aSeparator + aNotes + aSeparator;
			if (!StringUtils.isEmpty(aFullAddress)) aSb += aSeparator + aSeparator + aFullAddress + aSeparator;
			aSb += aSeparator;
		}
		aSb += aPoi.address + aSeparator;
		return aSb;
	}
	
	/**
	 * Appends one icon-and-value row; an empty value shows as "-".
	 */
	private static void addTravellerRow(final String aValue, final String aMaterialIcon, final TableLayout aTravelerContainerTableLayout) {

		final View anItemView = View.inflate(aTravelerContainerTableLayout.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_row, null);
		((TextView) anItemView.findViewById(R.id.iconTravelTV)).setText(StringUtils.nullToEmpty(aMaterialIcon));
		((TextView) anItemView.findViewById(R.id.valueTV)).setText(StringUtils.defaultIfEmpty(aValue, "-"));
		aTravelerContainerTableLayout.addView(anItemView);
	}

	/**
	 * Shows traveler cards from a JSON object string. It shows one bold "All" card when
	 * active_for_every_traveler is true and other_user_infos has entries; otherwise it shows one
	 * card per other traveler with a non-empty first_name. The reset and hide rules match
	 * fillTags.
	 */
	public static void addTravellerMainRowsFor(FlexboxLayout aParent, String aJsonStr, boolean aHide) {

		if (aParent.getChildCount() > 0) aParent.removeAllViews();

		if (aHide || StringUtils.isEmpty(aJsonStr)) {
			aParent.setVisibility(View.GONE);
			return;
		}

		try {

			Context aContext = aParent.getContext();

			// Default background colors for the traveler cards
			final int aLightCenterButtonColor = ContextCompat.getColor(aContext, R.color.lightGreyColor);
			final int aCenterButtonTextColor = ContextCompat.getColor(aContext, R.color.darkGreyColor);

			final JSONObject aJSON = new JSONObject(aJsonStr);

			final JSONArray aOtherUserInfos = aJSON.optJSONArray("other_user_infos");

			// The All card needs at least one other traveler. With the flag set but no list, the
			// per-traveler branch runs and adds nothing.
			final boolean anAtLeasOneOtherInfo = !StringUtils.isEmpty(aOtherUserInfos);

			if (aJSON.optBoolean("active_for_every_traveler") && anAtLeasOneOtherInfo) {
				final Spanned aSpanned = CursorUtils.fromHtml(HtmlUtils.bold(aContext.getString(R.string.All_tag)), false, null);
				// The dark grey color becomes this card's background, because createUserRow
				// applies its color argument as the card background.
				aParent.addView(createUserRow(aSpanned, aCenterButtonTextColor, aParent, aContext));
			} else {

				// optJSONArray gives null for a missing or non-array key, which the loop condition
				// checks before reading the length.
				for (int i = 0; aOtherUserInfos != null && i < aOtherUserInfos.length(); i++) {

					final JSONObject aTravelerData = aOtherUserInfos.optJSONObject(i);
					final String aFirstName = aTravelerData.optString("first_name");

					if (!StringUtils.isEmpty(aFirstName)) {
						String aLabelColor = aTravelerData.optString("label_color");
						// label_color is parsed with light grey passed as the fallback color.
						int aBackgroundColor = CursorUtils.parseColor(aLabelColor, aLightCenterButtonColor);
						final Spanned aSpanned = CursorUtils.fromHtml(HtmlUtils.bold(aFirstName), false, null);
						aParent.addView(createUserRow(aSpanned, aBackgroundColor, aParent, aContext));
					}
				}
			}
		} catch (Exception aE) {
			// A failure is logged, cards added before it stay, and the layout is still made
			// visible below.
			ErrorLogger.log(aE, false);
		}
		aParent.setVisibility(View.VISIBLE);
	}

	private static View createUserRow(Spanned aBtnTitle, int aTxtColor, ViewGroup aParent, Context aContext) {
		final BorderItemCardView aCardView = (BorderItemCardView) LayoutInflater.from(aContext).inflate(R.layout.trip_list_fragment_other_user_row_items, aParent, false);
		final TextView aText = aCardView.findViewById(R.id.contentTV);
		aText.setText(aBtnTitle);
		aCardView.setCardBackgroundColor(aTxtColor);
		return aCardView;
	}

	/**
	 * Acts only when aWhichCategory is 84; any other category ignores the tap. Each title resource
	 * maps to one response. Prices, hours, transport and contact open info dialogs. Description
	 * and others open a free-text comment dialog. Location and closed go to the fragment's
	 * PoiCommentCallback, and nothing happens if the fragment lacks that interface.
	 */
	public static void handleInfoClick(final int aTitleId, final int aWhichCategory, final Poi aPoi, final BaseMtripFragment aFragment) {

		if (aWhichCategory == 84) {
			switch (aTitleId) {
				case R.string.Prices: {
					// Prices and opening hours are read from the database at tap time, on the
					// calling thread.
					Navigator.showInfo(aFragment.getString(R.string.Prices), aPoi.getPrices(DatabaseHelper.getInstance(aFragment.getContext()), aFragment.getContext()), InfoType.PRICING_INFOS, aFragment.getChildFragmentManager());
					break;
				}
				case R.string.Opening_Hours: {
					Navigator.showInfo(aFragment.getString(R.string.Opening_Hours), aPoi.getOpeningHours(DatabaseHelper.getInstance(aFragment.getContext()), aFragment.getContext()), InfoType.OPENING_HOURS, aFragment.getChildFragmentManager());
					break;
				}
				case R.string.Location_on_Map: {
					if (aFragment instanceof PoiCommentDialog.PoiCommentCallback)
						((PoiCommentDialog.PoiCommentCallback) aFragment).onCommentRequested("location problem", R.string.Location_on_Map);
					break;
				}
				case R.string.Description: {
					// The dialog opens with empty text. Its title id is one of the four that
					// sendPoiComment maps to a keyed correction.
					PoiCommentDialog.show(R.string.Description, aFragment.getString(R.string.Description), "", aFragment.getChildFragmentManager());
					break;
				}
				case R.string.Transport: {
					Navigator.showInfo(aFragment.getString(R.string.Transport), aPoi.transportInfo, InfoType.TRANSPORT_INFOS, aFragment.getChildFragmentManager());
					break;
				}
				case R.string.Others: {
					PoiCommentDialog.show(R.string.Others, aFragment.getString(R.string.Others), "", aFragment.getChildFragmentManager());
					break;
				}
				case R.string.Closed: {
					if (aFragment instanceof PoiCommentDialog.PoiCommentCallback)
						((PoiCommentDialog.PoiCommentCallback) aFragment).onCommentRequested("poi closed", R.string.Closed);
					break;
				}
				case R.string.Suggest_a_picture: {
					// Only logged-in users can suggest a picture: online users get PhotoDialog,
					// offline users go to Navigator.pickImage. The cast requires the host
					// activity to be a BaseMtripActivity.
					if (AppPreferences.isLoggedIn(aFragment.getContext())) {
						if (CursorUtils.isOnline(aFragment.getContext()))
							PhotoDialog.show(false, false, aFragment.getChildFragmentManager());
						else
							Navigator.pickImage(false, aFragment);
					}
					break;
				}
				case R.string.Address___Contact: {
					Navigator.showInfo(aFragment.getString(R.string.Address___Contact), aPoi.getContactInfo(), InfoType.CONTACT_INFOS, aFragment.getChildFragmentManager());
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Sends the user's text as a place correction in the background; empty text sends nothing. On
	 * a true result, with the fragment's activity still present, it asks for an app rating and
	 * shows a thank-you toast. A false or null result shows nothing.
	 */
	public static void sendPoiComment(final int aTitleId, final String aString, final Poi aPoi, final BaseMtripFragment aFragment) {

		if (StringUtils.isEmpty(aString)) return;

		TaskRunner.execute(new BackgroundTask() {
			@Override
			public final Boolean compute() throws Exception {
				// These four titles send a keyed correction (description, closed, location, other)
				// with -1 as the title id. Any other title sends the text as a correction for that
				// title id.
				// The place is named by its guide id (ZIDMTRIP), the one the server knows.
				if (aTitleId == R.string.Description)
					return PoiCorrection.suggestPoiCorrection(aPoi.idMtrip, null,
							-1, "description", aString, DatabaseHelper.getInstance(aFragment.getContext()));
				else if (aTitleId == R.string.Closed)
					return PoiCorrection.suggestPoiCorrection(aPoi.idMtrip, null,
							-1, "closed", aString, DatabaseHelper.getInstance(aFragment.getContext()));
				else if (aTitleId == R.string.Location_on_Map)
					return PoiCorrection.suggestPoiCorrection(aPoi.idMtrip, null,
							-1, "location", aString, DatabaseHelper.getInstance(aFragment.getContext()));
				else if (aTitleId == R.string.Others)
					return PoiCorrection.suggestPoiCorrection(aPoi.idMtrip, null,
							-1, "other", aString, DatabaseHelper.getInstance(aFragment.getContext()));
				else
					return PoiCorrection.suggestPoiCorrection(aPoi.idMtrip, aString, aTitleId, null,
							null, DatabaseHelper.getInstance(aFragment.getContext()));
			}

			@Override
			public final void onResult(Object aObj) {
				// The result is boxed, so it is checked for null before unboxing.
				final Boolean aSuccess = (Boolean) aObj;

				if (aSuccess != null && !aFragment.isActivityGone() && aSuccess) {
					RatingHelper.requestRating(aFragment.getActivity());
					ToastUtils.show(R.string.Thank_You, aFragment.getActivity());
				}
			}
		});
	}

	/**
	 * The header row carries the section title. It must be added before the traveler rows, because
	 * the table shows children in insertion order.
	 */
	private static void addTravellerHeader(final String aTravellerText, final TableLayout aTravelerContainerTableLayout) {

		final View anItemView = View.inflate(aTravelerContainerTableLayout.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_header, null);
		((TextView) anItemView.findViewById(R.id.titleTV)).setText(StringUtils.nullToEmpty(aTravellerText));
		aTravelerContainerTableLayout.addView(anItemView);
	}

	/**
	 * Shows each non-empty text with its title; the second argument fills the benefits view. An
	 * empty argument does not hide its views, which keep their previous visibility. The whole
	 * flightUserInfoLL block is hidden only when all three are empty.
	 */
	public static void bindAccommodationInfo(final String aBaggageAllowanceText, final String anUrlStr, final String aCancellationCond, final View aRoot) {

		boolean anyVisible = false;

		if (!StringUtils.isEmpty(aBaggageAllowanceText)) {
			anyVisible = true;
			aRoot.findViewById(R.id.baggageAllowanceTitleTV).setVisibility(View.VISIBLE);
			final TextView aBaggageAllowaceTV = (TextView) aRoot.findViewById(R.id.baggageAllowanceTV);
			aBaggageAllowaceTV.setVisibility(View.VISIBLE);
			aBaggageAllowaceTV.setText(aBaggageAllowanceText);
		}

		if (!StringUtils.isEmpty(anUrlStr)) {
			anyVisible = true;
			aRoot.findViewById(R.id.benefitsTitleTV).setVisibility(View.VISIBLE);
			final TextView aBenefitsTV = (TextView) aRoot.findViewById(R.id.benefitsTV);
			aBenefitsTV.setVisibility(View.VISIBLE);
			aBenefitsTV.setText(anUrlStr);
		}

		if (!StringUtils.isEmpty(aCancellationCond)) {
			anyVisible = true;
			aRoot.findViewById(R.id.cancellationConditionsTitleTV).setVisibility(View.VISIBLE);
			final TextView aCancellationConditionsTV = (TextView) aRoot.findViewById(R.id.cancellationConditionsTV);
			aCancellationConditionsTV.setVisibility(View.VISIBLE);
			aCancellationConditionsTV.setText(aCancellationCond);
		}

		if (!anyVisible) {
			aRoot.findViewById(R.id.flightUserInfoLL).setVisibility(View.GONE);
		} else {
			aRoot.findViewById(R.id.flightUserInfoLL).setVisibility(View.VISIBLE);
		}
	}

	private static void addTravellerMainRow(final String aTravellerStr, final TableLayout aTravelerContainerTableLayout) {

		final View anItemView = View.inflate(aTravelerContainerTableLayout.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_row_main, null);
		((TextView) anItemView.findViewById(R.id.valueTV)).setText(StringUtils.nullToEmpty(aTravellerStr));
		aTravelerContainerTableLayout.addView(anItemView);
	}

	/**
	 * Adds one traveler's rows: a name row, optional room and reservation rows, and a "more info"
	 * link row. With isHeader set, the name comes from the signed-in account instead of anInfo,
	 * but room, reservation and details still come from anInfo.
	 */
	private static void addTravellerDetails(final boolean isHeader, final boolean shRoom, final boolean shReserv, final JSONObject anInfo, final TableLayout aTravelerContainerTableLayout, final FragmentManager aFragMan) {

		Context aContext = aTravelerContainerTableLayout.getContext();
		if (isHeader) {

			final ItemDetails anItemDetail = AppPreferences.getInstance(aContext).getAccount(aContext);
			// The account's getWebsite and getPhone values fill the two name slots, joined by one
			// space; two empty values leave a lone space.
			final String aFirstName = anItemDetail.getWebsite(aContext);
			final String aLastName = anItemDetail.getPhone(aContext);
			addTravellerMainRow(String.format("%s %s", aFirstName, aLastName), aTravelerContainerTableLayout);

		} else if (anInfo != null) {

			final String aFirstName = anInfo.optString("first_name");
			final String aLastName = anInfo.optString("last_name");
			addTravellerMainRow(String.format("%s %s", aFirstName, aLastName), aTravelerContainerTableLayout);
		}

		// shRoom and shReserv are decided once for the whole table. A traveler without a value
		// therefore still gets a "-" row whenever any traveler has one.
		if (shRoom)
			addTravellerRow(anInfo != null ? StringUtils.nullToEmpty(anInfo.optString("type_of_room")) : "", "J", aTravelerContainerTableLayout);
		if (shReserv)
			addTravellerRow(anInfo != null ? StringUtils.nullToEmpty(anInfo.optString("reservation_code")) : "", "è", aTravelerContainerTableLayout);

		// The link row appears only when cancellation_conditions or benefits is non-empty. Tapping
		// it opens this traveler's full JSON.
		final boolean aHasCondOrBenefits = anInfo != null && (!StringUtils.isEmpty(StringUtils.nullToEmpty(anInfo.optString("cancellation_conditions"))) || !StringUtils.isEmpty(StringUtils.nullToEmpty(anInfo.optString("benefits"))));
		if (aHasCondOrBenefits) {
			final View anItemView = View.inflate(aTravelerContainerTableLayout.getContext(), R.layout.guide_html_poi_activity_accomodation_type_traveller_items_more_row, null);
			final View aLL = anItemView.findViewById(R.id.moreInfoContainerLL);
			final TextView aSeeDetails = anItemView.findViewById(R.id.seeDetailTravellerTV);
			aLL.setVisibility(View.VISIBLE);
			aSeeDetails.setVisibility(View.VISIBLE);
			// The "More info" label is lower-cased and wrapped as an HTML link.
			aSeeDetails.setText(CursorUtils.fromHtml(HtmlUtils.wrapLink(anItemView.getContext().getString(R.string.More_info).toLowerCase()), false, null));
			aLL.setOnClickListener(new TravelInfoClickListener(anInfo, aFragMan));
			aTravelerContainerTableLayout.addView(anItemView);
		}
	}

	/**
	 * Fills an accommodation card from a ParsedRecord whose fields carry booking data. Name and
	 * address are the check-in and check-out references, phone is the night count, latitude the
	 * comment and longitude the tag string. Category and description are the check-in and
	 * check-out times, imageUrl and link the benefits and cancellation text, email and website the
	 * room type and reservation code, and notes the traveler JSON. Each block is hidden when its
	 * field is empty, and aRoot is returned.
	 */
	public static View bindAccommodationCard(final ParsedRecord aPoi, final View aRoot, final FragmentManager aFragMan) {

		final TextView aCheckinTV = aRoot.findViewById(R.id.checkInTV);
		final TextView aCheckinRefTV = aRoot.findViewById(R.id.checkInRefTV);
		if (!StringUtils.isEmpty(aPoi.name)) {
			aCheckinTV.setVisibility(View.VISIBLE);
			aCheckinRefTV.setVisibility(View.VISIBLE);
			aCheckinRefTV.setText(aPoi.name);
		} else {
			aCheckinRefTV.setVisibility(View.GONE);
			aCheckinTV.setVisibility(View.GONE);
		}

		final TextView aCheckOutTV = aRoot.findViewById(R.id.checkOutTV);
		final TextView aCheckOutRefTV = aRoot.findViewById(R.id.checkOutRefTV);
		if (!StringUtils.isEmpty(aPoi.address)) {
			aCheckOutTV.setVisibility(View.VISIBLE);
			aCheckOutRefTV.setVisibility(View.VISIBLE);
			aCheckOutRefTV.setText(aPoi.address);
		} else {
			aCheckOutRefTV.setVisibility(View.GONE);
			aCheckOutTV.setVisibility(View.GONE);
		}

		final TextView aNoteRefTV = aRoot.findViewById(R.id.numberNightTV);
		if (!StringUtils.isEmpty(aPoi.phone)) {
			// StringUtils.toInt picks the wording: "3" gives the plural string, while "1" or "0"
			// gives the single-night string. The raw text, not the parsed number, is formatted in.
			if (StringUtils.toInt(aPoi.phone) <= 1)
				aNoteRefTV.setText(R.string._1_night);
			else
				aNoteRefTV.setText(aNoteRefTV.getContext().getString(R.string.STRING_nights, aPoi.phone));
			aNoteRefTV.setVisibility(View.VISIBLE);
		} else {
			aNoteRefTV.setVisibility(View.GONE);
		}

		final TextView aAddInfoTV = aRoot.findViewById(R.id.commentRefTV);
		if (!StringUtils.isEmpty(aPoi.latitude)) {
			// Line breaks, both \r\n and \n, become <br/> before the text is read as HTML, so
			// multi-line comments keep their breaks.
			aAddInfoTV.setText(CursorUtils.fromHtml(HtmlUtils.wrapText(aPoi.latitude.replaceAll("(\r\n|\n)", "<br/>")), false, null));
			aAddInfoTV.setVisibility(View.VISIBLE);
		} else {
			aRoot.findViewById(R.id.commentRefTV).setVisibility(View.GONE);
		}

		fillTags((FlexboxLayout) aRoot.findViewById(R.id.tagFL), aPoi.longitude, false);

		final TextView aCheckinTimeRefTV = aRoot.findViewById(R.id.checkInTimeRefTV);
		if (!StringUtils.isEmpty(aPoi.category)) {
			aCheckinTimeRefTV.setText(aPoi.category);
			aCheckinTimeRefTV.setVisibility(View.VISIBLE);
		} else {
			aCheckinTimeRefTV.setVisibility(View.GONE);
		}

		final TextView aCheckoutTimeRefTV = aRoot.findViewById(R.id.checkOutTimeRefTV);
		if (!StringUtils.isEmpty(aPoi.description)) {
			aCheckoutTimeRefTV.setText(aPoi.description);
			aCheckoutTimeRefTV.setVisibility(View.VISIBLE);
		} else {
			aCheckoutTimeRefTV.setVisibility(View.GONE);
		}

		// No baggage text is passed on this card, so only benefits and cancellation can make the
		// info block visible.
		bindAccommodationInfo("", aPoi.imageUrl, aPoi.link, aRoot);

		if (!StringUtils.isEmpty(aPoi.notes)) {

			try {

				final JSONObject anObj = new JSONObject(aPoi.notes);

				// The own-traveler block is used only when user_infos exists and the record is not
				// active.
				final boolean aHasUserInfos = anObj.has("user_infos") && !aPoi.active;
				// The room and reservation columns start from the record's own values and can then
				// be turned on by any other traveler that has them. Example: with email empty, a
				// second traveler with type_of_room "Double" sets shRoom, so every traveler row,
				// the account row included, gets a room row.
				boolean shRoom = aHasUserInfos && !StringUtils.isEmpty(aPoi.email);
				boolean shReserv = aHasUserInfos && !StringUtils.isEmpty(aPoi.website);

				final JSONArray distUserInfos = anObj.optJSONArray("other_user_infos");
				// Once both columns are on, no traveler needs checking; the loop's own break
				// covers the case where both become true midway.
				if (shRoom && shReserv) {
					// Skipping
				} else {
					for (int anInt = 0; distUserInfos != null && anInt < distUserInfos.length(); anInt++) {

						if (shRoom && shReserv) break;

						final JSONObject anInfo = distUserInfos.optJSONObject(anInt);

						if (!shRoom)
							shRoom = !StringUtils.isEmpty(anInfo.optString("type_of_room"));
						if (!shReserv)
							shReserv = !StringUtils.isEmpty(anInfo.optString("reservation_code"));
					}
				}

				if (aHasUserInfos) {

					final String aReservationCode = aPoi.website;
					final String aRoomType = aPoi.email;
					final boolean hasDistUserInfos = distUserInfos != null && distUserInfos.length() > 0;
					final TableLayout aTravelerContainerTableLayout = (TableLayout) aRoot.findViewById(R.id.travelerContainerTableLayout);
					aTravelerContainerTableLayout.setVisibility(View.VISIBLE);
					// Clearing here makes the header the table's first child; the later
					// getChildCount check relies on this.
					aTravelerContainerTableLayout.removeAllViews();
					final JSONObject anInfo = anObj.optJSONObject("user_infos");

					// The record's room type and reservation code overwrite those keys in
					// user_infos so addTravellerDetails reads them. If user_infos is not an
					// object, the put throws and is logged, and the account row is still added
					// without those values.
					try {
						if (!StringUtils.isEmpty(aRoomType))
							anInfo.put("type_of_room", aRoomType);
						if (!StringUtils.isEmpty(aReservationCode))
							anInfo.put("reservation_code", aReservationCode);
					} catch (Exception aE) {
						ErrorLogger.log(aE, false);
					}

					// The header is plural when other travelers are listed and singular otherwise.
					addTravellerHeader(hasDistUserInfos ? aRoot.getContext().getString(R.string.Travelers) : aRoot.getContext().getString(R.string.Traveler),
							aTravelerContainerTableLayout);
					addTravellerDetails(true, shRoom, shReserv, anInfo, aTravelerContainerTableLayout, aFragMan);
				}

				final JSONArray anOtherUserInfos = anObj.optJSONArray("other_user_infos");
				final TableLayout aTravelerContainerTableLayout = (TableLayout) aRoot.findViewById(R.id.travelerContainerTableLayout);
				aTravelerContainerTableLayout.setVisibility(View.VISIBLE);
				// Without a user_infos block the table was not cleared above, so it is cleared here.
				if (!aHasUserInfos) aTravelerContainerTableLayout.removeAllViews();

				for (int anInt = 0; anOtherUserInfos != null && anInt < anOtherUserInfos.length(); anInt++) {

					// The header goes before the first other traveler only when the table is still
					// empty, i.e. there was no user_infos block. It is singular only for a lone
					// other traveler.
					if (anInt == 0 && aTravelerContainerTableLayout.getChildCount() == 0)
						addTravellerHeader(!aHasUserInfos && anOtherUserInfos.length() <= 1 ?
								aRoot.getContext().getString(R.string.Traveler) : aRoot.getContext().getString(R.string.Travelers), aTravelerContainerTableLayout);
					// Other travelers take their name from first_name and last_name in their own
					// JSON.
					addTravellerDetails(false, shRoom, shReserv, anOtherUserInfos.optJSONObject(anInt), aTravelerContainerTableLayout, aFragMan);
				}
			} catch (Exception aE) {
				// Any JSON failure is logged; rows added before it stay in the table.
				ErrorLogger.log(aE, false);
			}
		}

		return aRoot;
	}
}
