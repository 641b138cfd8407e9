/*
 * Holds one message-center notification as mapped from a Firestore document and turns its loose
 * Data map into what a list row shows. The type string picks a glyph in getIcon. The Data keys
 * risk_alert, risk_level, advice_category, url, transport_id and voyage_id feed the text, color
 * and id getters. getAdditionalText relies on setPoiName having run first with an open database,
 * because a poi link only shows the cached poiName. The document id is kept apart through its
 * setter and is the identity areItemsTheSame compares, while compare and areContentsTheSame
 * support ordering and equality checks between two messages.
 */
package com.velbevik.view.fragment.travel.notification.message;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;
import com.velbevik.database.Database;
import com.velbevik.guide.Poi;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.comparator.MessageDateComparator;
import com.runawaytrips.guides.alicante.R;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Model class for holding a notification message data element
 */
@IgnoreExtraProperties
public class NotificationMessage
{
	/**
	 * These are the type values getIcon recognizes; any other type, or an empty one, falls through
	 * to the fallback glyph.
	 */
	public static final String MESSAGE_CENTER_MESSAGE_TYPE_DEFAULT = "default";
	public static final String MESSAGE_CENTER_MESSAGE_TYPE_FLIGHT = "flight";
	public static final String MESSAGE_CENTER_MESSAGE_TYPE_TRAIN = "train";
	public static final String MESSAGE_CENTER_MESSAGE_TYPE_VOYAGE = "voyage";
	public static final String MESSAGE_CENTER_MESSAGE_TYPE_RISKALERT = "risk_alert";
	public static final String MESSAGE_CENTER_MESSAGE_TYPE_CONTEXTUAL_NOTIFICATION = "contextual_notification";

	public String type;
	public String Body;
	/**
	 * Free-form payload read by string key in every getter below; a null map is treated as no
	 * data, giving an empty string, -1 or null.
	 */
	public Map<String, Object> Data;
	public boolean deleted;
	/**
	 * When a message is written with this still null, Firestore stores the server's time in its
	 * place.
	 */
	@ServerTimestamp
	public Date createdAt;
	public String nid;
	public boolean read;
	/**
	 * Filled only through setDocumentSnaphotId; areItemsTheSame compares messages by this alone,
	 * ignoring case.
	 */
	private String documentSnaphotId;
	/**
	 * Cached by setPoiName and returned by getAdditionalText for poi links; stays null until
	 * setPoiName finds a poi url.
	 */
	private String poiName;

	/**
	 * Comparator used to sort the messages by date
	 */
	public static final MessageDateComparator dateComparator = new MessageDateComparator();

	/**
	 * The icon for each message type
	 *
	 * @return The icon
	 */
	public String getIcon()
	{
		// Null or empty types skip the switch, which would throw on a null string, and get the
		// fallback glyph.
		if (!StringUtils.isEmpty(type))
		{
			switch (type)
			{
				case MESSAGE_CENTER_MESSAGE_TYPE_FLIGHT:
					return "\u0100";
				case MESSAGE_CENTER_MESSAGE_TYPE_TRAIN:
					return "\u01cd";
				case MESSAGE_CENTER_MESSAGE_TYPE_RISKALERT:
					return "\u011e";
				case MESSAGE_CENTER_MESSAGE_TYPE_VOYAGE:
				// These three types share one glyph.
				case MESSAGE_CENTER_MESSAGE_TYPE_CONTEXTUAL_NOTIFICATION:
				case MESSAGE_CENTER_MESSAGE_TYPE_DEFAULT:
					return "\u2039";
			}
		}

		return "r";
	}

	/**
	 * Default compare method
	 */
	public int compare(NotificationMessage message)
	{
		// Nulls rank low: a missing message, or a missing date on the other side, makes this one
		// greater. A missing date here makes it smaller, and two missing dates are equal.
		if (message == null)
			return 1;

		if (createdAt == null && message.createdAt == null)
			return 0;

		if (message.createdAt == null)
			return 1;

		if (createdAt == null)
			return -1;

		// Both dates are present at this point; the other message's date is passed first.
		return MessageDateComparator.compareDates(message.createdAt, createdAt);
	}

	/**
	 * Checks equality
	 *
	 * @return True if the contents are the same
	 */
	public boolean areContentsTheSame(NotificationMessage notificationMessage)
	{
		// Strings compare case-insensitively with null treated as empty, so a null nid matches an
		// empty one; createdAt and Data are compared by value.
		return StringUtils.nullToEmpty(documentSnaphotId).equalsIgnoreCase(StringUtils.nullToEmpty(notificationMessage.documentSnaphotId)) &&
    		StringUtils.nullToEmpty(nid).equalsIgnoreCase(StringUtils.nullToEmpty(notificationMessage.nid)) &&
    		StringUtils.nullToEmpty(type).equalsIgnoreCase(StringUtils.nullToEmpty(notificationMessage.type)) &&
    		StringUtils.nullToEmpty(Body).equalsIgnoreCase(StringUtils.nullToEmpty(notificationMessage.Body)) &&
    		deleted == notificationMessage.deleted &&
    		Objects.equals(createdAt, notificationMessage.createdAt) &&
    		read == notificationMessage.read &&
    		Objects.equals(Data, notificationMessage.Data);
	}

	/**
	 * Checks equality
	 *
	 * @return True if both messages refer to the same document
	 */
	public boolean areItemsTheSame(NotificationMessage notificationMessage)
	{
		// Only the document id decides; type, body and read state are ignored.
		return documentSnaphotId.equalsIgnoreCase(notificationMessage.documentSnaphotId);
	}

	/**
	 * Get the message data as readable text
	 *
	 * @param context The context
	 *
	 * @return String The data text.
	 */
	public String getAdditionalText(Context context)
	{
		if (Data == null)
			return "";

		// Risk alerts take priority over any url: the advice category is shown instead of a host
		// or poi name.
		if (!StringUtils.isEmpty(Data.get("risk_alert")))
			return getAdviceCategoryTranslation(StringUtils.nullToEmpty(Data.get("advice_category")), context);

		final String dataUrl = StringUtils.nullToEmpty(Data.get("url"));

		try
		{
			// Poi links show the name cached by setPoiName, or an empty string if it has not run.
			if (dataUrl.startsWith("mtrip://poi/"))
				return StringUtils.nullToEmpty(poiName);

			String host = Uri.parse(dataUrl).getHost();

			if (!StringUtils.isEmpty(host))
				return host;
		}
		catch (Exception ex)
		{
			// Parse failures are logged and not rethrown, and the row shows no extra text.
			ErrorLogger.log(ex, false);
		}

		return "";
	}

	/**
	 * Get the advice category translation of the provided text
	 *
	 * @param text The text to translate
	 * @param context The context required for accessing the resources
	 *
	 * @return String The translated text.
	 */
	public static String getAdviceCategoryTranslation(String text, Context context)
	{
		// Only the three known categories are translated; any other value is shown upper-cased as
		// given.
		switch (text)
		{
			case "environment":
				return context.getString(R.string.environment).toUpperCase();
			case "health":
				return context.getString(R.string.health).toUpperCase();
			case "security":
				return context.getString(R.string.security).toUpperCase();
			default:
				return text.toUpperCase();
		}
	}

	/**
	 * Get the text color for risk alert messages
	 *
	 * @param context The context
	 *
	 * @return int
	 */
	public int getRiskAlertTextColor(Context context)
	{
		return getRiskAlertTextColor(getRiskAlertLevel(), context);
	}

	/**
	 * Get the text color for risk alert messages
	 *
	 * @param riskAlertLevel The numeric level of the risk alert
	 * @param context The context
	 *
	 * @return int
	 */
	public static int getRiskAlertTextColor(int riskAlertLevel, Context context)
	{
		// Level ranges: 1 or lower is green, 2 and 3 are orange, and 4 and above are red. Zero or
		// negative, including the -1 of a non-risk message, uses mainColor. For example, a
		// risk_level of 3 gives orange.
		if (riskAlertLevel > 0)
		{
			if (riskAlertLevel <= 1)
				return ContextCompat.getColor(context, R.color.risk_alert_green);

			if (riskAlertLevel <= 3)
				return ContextCompat.getColor(context, R.color.risk_alert_orange);

			return ContextCompat.getColor(context, R.color.risk_alert_red);
		}

		return ContextCompat.getColor(context, R.color.mainColor);
	}

	/**
	 * Get the risk alert level from the message data. Return -1 if not a risk alert message
	 *
	 * @return int
	 */
	private int getRiskAlertLevel()
	{
		// Only messages whose risk_alert entry has a value count; a risk_level that is missing or
		// not a number also yields -1.
		if (Data == null || StringUtils.isEmpty(Data.get("risk_alert")))
			return -1;

		return StringUtils.toInt(Data.get("risk_level"), -1);
	}

	/**
	 * Gets the transport id from the message data
	 *
	 * @return The transport id
	 **/
	public int getTransportId()
	{
		if (Data == null)
			return -1;

		// A missing or unparseable id comes back as -1, the same as when there is no data.
		return StringUtils.toInt(Data.get("transport_id"), -1);
	}

	/**
	 * Gets the voyage id from the message data
	 *
	 * @return The voyage id
	 **/
	public int getVoyageId()
	{
		if (Data == null)
			return -1;

		// Same -1 fallback as getTransportId.
		return StringUtils.toInt(Data.get("voyage_id"), -1);
	}

	/**
	 * Gets the data object converted from the map
	 *
	 * @return Json object
	 **/
	public JSONObject getJSONData()
	{
		if (Data == null)
			return null;

		return new JSONObject(Data);
	}

	/**
	 * Loads the attached poi and gets its title
	 *
	 * @param db The opened database
	 **/
	public void setPoiName(Database db)
	{
		final String dataUrl = getDataUrl();

		if (dataUrl.startsWith("mtrip://poi/"))
		{
			final int poiId = StringUtils.toInt(dataUrl.substring(12), -1);
			poiName = Poi.getPoiName(poiId, db);
		}
	}

	/**
	 * Get the url from the message data
	 *
	 * @return String The url, or an empty string.
	 */
	public String getDataUrl()
	{
		if (Data == null)
			return "";

		return StringUtils.nullToEmpty(Data.get("url"));
	}

	public String getDocumentSnaphotId()
	{
		return documentSnaphotId;
	}

	/**
	 * Sets the firestore document snapshot id
	 *
	 * @param documentSnaphotId The firestore snapshot id
	 */
	public void setDocumentSnaphotId(String documentSnaphotId)
	{
		this.documentSnaphotId = documentSnaphotId;
	}
}
