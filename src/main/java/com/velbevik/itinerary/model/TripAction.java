package com.velbevik.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.list.BaseListItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model to handle trip action button data
 */
public final class TripAction extends BaseListItem implements Parcelable {

    /**
     * Action URLs recognised by the predicates below; the http constant is used as a prefix, so it
     * also matches https links.
     */
    public static final String MTRIP_EXPENSE = "mtrip://expense";
    public static final String MTRIP_CHATSDK = "mtrip://chatsdk";
    public static final String MTRIP_GUIDE_DOCUMENTS = "mtrip://guide_documents";
    public static final String MTRIP_CONTACT = "mtrip://contact";
    public static final String MTRIP_BOOKING_OPTIONS = "mtrip://booking_options";
    public static final String HTTP = "http";
    public static final String MTRIP_DEEPLINK = "mtrip://deeplink";
    public static final String MTRIP_ARTICLE = "mtrip://article";
    public static final String MTRIP_ACTION_UMBRELLA_SSO = "mtrip://umbrella_sso";
    public static final String MTRIP_SETTINGS = "mtrip://settings";
    public static final String MTRIP_CERTIFY = "mtrip://certify";
    public static final String MTRIP_SHARE = "mtrip://share";
    public static final String MTRIP_SHARE_NO_SOCIAL_NETWORK = "mtrip://share_no_social_network";
    private static final String MTRIP_GETTHERE = "mtrip://getthere";
    public static final String MTRIP_ATRIIS_SSO = "mtrip://atriis_sso";

    public static final String MTRIP_MESSAGE_AGENCY = "mtrip://message_agency";

    public static final String MTRIP_TOUR_LEADER = "mtrip://tour_leader";
    
    public static final String MTRIP_CLAIRE_CHAT = "mtrip://claire_chat";

    public static final String MTRIP_OTHER_TRAVELLERS_OVERVIEW = "mtrip://other_travellers_overview";

    public static final String MTRIP_ADD_VOYAGE_ITEMS = "mtrip://add_voyage_items";

    public static final String CONCUR_MOBILE = "concurmobile://";

    public static final String ZENDESK_CHAT = "mtrip://zendesk_chat";

    public static final String ZENDESK_ACCOUNT = "mtrip://zendesk_chat_account";

    public String name;
    public String symbol;
    public String url;
    public JSONArray documents;
    /**
     * Maps a language key to a label; read only by getLocalizedName and carried through parcels as
     * JSON text.
     */
    private JSONObject translations;
    public boolean isFlagged;
    /**
     * True for view-type instances, but the JSON constructor overwrites it with optBoolean, which
     * yields false when the key is absent.
     */
    public boolean isFunctionality = true;
    /**
     * Set only by the JSON constructor and consulted only by isRegularAction, for chat SDK
     * actions.
     */
    private boolean chatUnavailable;

    /* For document actions */
    public String documentId;
    /**
     * Set together with documentId only when the JSON constructor turns a document object into a
     * document action; a parcel carries neither.
     */
    public String presignedUrl;

    public TripAction(int viewTypeStatus, String actionUrl) {
        this(viewTypeStatus);
        url = actionUrl;
    }

    public TripAction(int viewTypeStatus) {
        super(viewTypeStatus);
    }

    public TripAction(boolean isChatUnavailable, JSONObject action) {
        // Passes -1 as the view type, as the parcel constructor does.
        super(-1);
        // A null or empty action leaves every field at its default, so url stays null and
        // isFunctionality stays true.
        if (action != null && action.length() > 0) {
            chatUnavailable = isChatUnavailable;
            // optJSONArray returns a value only when "document" is an array; when it is an object
            // this stays null and the block below handles it.
            documents = action.optJSONArray("document");
            isFunctionality = action.optBoolean("isFunctionality");
            name = action.optString("name");
            symbol = action.optString("symbol");
            translations = action.optJSONObject("translations");
            url = action.optString("url");

            if (StringUtils.isEmpty(url) && action.has("document")) {
                JSONObject documentJSON = action.optJSONObject("document");
                if (documentJSON != null && documentJSON.has("url")) {
                    url = "mtrip://and_doc";
                    presignedUrl = documentJSON.optString("presigned_url");
                    documentId = "doc_" + documentJSON.optInt("id");
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The chat-unavailable flag,
     * documentId and presignedUrl are not written, so they come back at their defaults.
     */
    public TripAction(Parcel source) {
        super(-1);
        name = source.readString();
        symbol = source.readString();
        url = source.readString();

        try {
            String jsonStr = source.readString();
            // The writing side uses "" for null, so documents stays null; malformed JSON is logged
            // and also leaves it null.
            if (!StringUtils.isEmpty(jsonStr)) {
                documents = new JSONArray(jsonStr);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        try {
            String jsonStr = source.readString();
            if (!StringUtils.isEmpty(jsonStr)) {
                translations = new JSONObject(jsonStr);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        int int_isFunctionality = source.readInt();
        // The flag travels as an int, 1 for true.
        isFunctionality = int_isFunctionality == 1;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(symbol);
        dest.writeString(url);
        // Null JSON is written as "" so the reading side can skip parsing it.
        dest.writeString(documents != null ? documents.toString() : "");
        dest.writeString(translations != null ? translations.toString() : "");
        dest.writeInt(isFunctionality ? 1 : 0);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TripAction> CREATOR = new Parcelable.Creator<TripAction>() {

        @Override
        public final TripAction createFromParcel(Parcel in) {
            return new TripAction(in);
        }

        @Override
        public final TripAction[] newArray(int size) {
            return new TripAction[size];
        }
    };

    public final boolean isExpense() {
        return MTRIP_EXPENSE.equalsIgnoreCase(url);
    }

    /**
     * A chat SDK action counts as regular only while chat is available. Any other action is
     * regular unless it is guide documents, contact, booking options, an http or https link, a
     * deeplink or an article.
     */
    public final boolean isRegularAction() {
        if (isChatSdk()) {
            return !chatUnavailable;
        }
        return !isGuideDocuments() && !isContact() && !isBookingOptions() &&
                !url.startsWith(HTTP) && !isDeeplink() && !isArticle();
    }

    public final boolean isChatSdk() {
        return MTRIP_CHATSDK.equalsIgnoreCase(url);
    }

    public final boolean isGuideDocuments() {
        return MTRIP_GUIDE_DOCUMENTS.equalsIgnoreCase(url);
    }

    public final boolean isContact() {
        return MTRIP_CONTACT.equalsIgnoreCase(url);
    }

    public final boolean isBookingOptions() {
        return MTRIP_BOOKING_OPTIONS.equalsIgnoreCase(url);
    }

    public final boolean isDeeplink() {
        // Prefix match, which is case-sensitive, so a deeplink may carry a path or query after the
        // constant.
        return url.startsWith(MTRIP_DEEPLINK);
    }

    public final boolean isArticle() {
        return url.startsWith(MTRIP_ARTICLE);
    }

    public final boolean isShare() {
        return MTRIP_SHARE.equalsIgnoreCase(url);
    }

    public final boolean isShareNoSocialNetwork() {
        return MTRIP_SHARE_NO_SOCIAL_NETWORK.equalsIgnoreCase(url);
    }

    public final boolean isUmbrellaSso() {
        return MTRIP_ACTION_UMBRELLA_SSO.equalsIgnoreCase(url);
    }

    public final boolean isCertify() {
        return MTRIP_CERTIFY.equalsIgnoreCase(url);
    }

    public final boolean isGetThere() {
        return MTRIP_GETTHERE.equalsIgnoreCase(url);
    }

    public final boolean isAtriisSso() {
        return MTRIP_ATRIIS_SSO.equalsIgnoreCase(url);
    }

    public final boolean isClaireChat() {
        return MTRIP_CLAIRE_CHAT.equalsIgnoreCase(url);
    }

    /**
     * Uses the translation for the language only when it is present and non-empty; e.g. {"fr":""}
     * with language "fr" falls back to name.
     */
    public final String getLocalizedName(final String language) {
        String localizedName = null;
        if (translations != null && translations.has(language)) {
            localizedName = translations.optString(language);
        }
        return !StringUtils.isEmpty(localizedName) ? localizedName : name;
    }

    public final boolean isTourLeader() {
        return MTRIP_TOUR_LEADER.equalsIgnoreCase(url);
    }

    public final boolean isOtherTravellersOverview() {
        return MTRIP_OTHER_TRAVELLERS_OVERVIEW.equalsIgnoreCase(url);
    }

    public final boolean isAddVoyageItems() {
        return MTRIP_ADD_VOYAGE_ITEMS.equalsIgnoreCase(url);
    }

    public final boolean isJournal() {
        return "mtrip://journal".equalsIgnoreCase(url);
    }

    public final boolean isConcur() {
        // Prefix match on the app scheme, so any path after it still counts.
        return url.startsWith(CONCUR_MOBILE);
    }

    public final boolean isMessageAgency() {
        return url.startsWith(MTRIP_MESSAGE_AGENCY);
    }

    public final boolean isZendeskChat() {
        return url.equalsIgnoreCase(ZENDESK_CHAT);
    }

    public final boolean isZendeskChatAccount() {
        return url.equalsIgnoreCase(ZENDESK_ACCOUNT);
    }

    public final boolean isAboutTrip() {
        return "mtrip://about_trip".equalsIgnoreCase(url);
    }

    /**
     * Static so that raw strings can be checked without a TripAction; isTypedLink reuses it.
     */
    public final static boolean isWhatsAppLink(final String url) {
        return !StringUtils.isEmpty(url) && url.startsWith("https://wa.me/");
    }

    public final boolean isImportTrip() {
        return "mtrip://import_trip".equalsIgnoreCase(url);
    }

    public final boolean isExploreMap() {
        return "mtrip://explore_map".equalsIgnoreCase(url);
    }

    public final boolean isVcc() {
        return "mtrip://vcc".equalsIgnoreCase(url);
    }

    public final boolean isBookNewTrip(){
        return MTRIP_BOOK_NEW_TRIP.equalsIgnoreCase(url);
    }

    public static final String MTRIP_BOOK_NEW_TRIP = "mtrip://book_new_trip";

    public static final String MTRIP_QUICK_ACCESS = "mtrip://quick_access";
    public static final String MTRIP_SPECIAL_PAGE = "mtrip://special_page";
    public static final String MTRIP_ITINERARY = "mtrip://itinerary";
    public static final String MTRIP_HIGHLIGHTS = "mtrip://highlights";
    public static final String MTRIP_GUIDES = "mtrip://guides";
    public static final String MTRIP_GUIDES_SHORT = "mtrip://guides_short";
    public static final String MTRIP_DIALOG = "mtrip://dialog";
    public static final String MTRIP_ONLINE_SERVICE = "mtrip://online_service";
    public static final String MTRIP_INFO = "mtrip://info";
    public static final String MTRIP_APP = "mtrip://app";
    public static final String MTRIP_SEARCH = "mtrip://search";
    public static final String MTRIP_REFRESH = "mtrip://refresh";

    public final boolean isQuickAccess() {
        return MTRIP_QUICK_ACCESS.equalsIgnoreCase(url);
    }

    public final boolean isSpecialPage() {
        return MTRIP_SPECIAL_PAGE.equalsIgnoreCase(url);
    }

    public final boolean isItinerary() {
        return MTRIP_ITINERARY.equalsIgnoreCase(url);
    }

    public final boolean isHighlights() {
        return MTRIP_HIGHLIGHTS.equalsIgnoreCase(url);
    }

    public final boolean isFullGuideList() {
        return MTRIP_GUIDES.equalsIgnoreCase(url);
    }

    public final boolean isShortGuideList() {
        return MTRIP_GUIDES_SHORT.equalsIgnoreCase(url);
    }

    public final boolean isDialog() {
        return MTRIP_DIALOG.equalsIgnoreCase(url);
    }

    public final boolean isOnlineService() {
        return MTRIP_ONLINE_SERVICE.equalsIgnoreCase(url);
    }

    public final boolean isInfo() {
        return MTRIP_INFO.equalsIgnoreCase(url);
    }

    /**
     * An app to open, named by the "ap" query parameter, e.g. "mtrip://app?ap=com.example.app".
     */
    public final boolean isAppLink() {
        return url != null && url.startsWith(MTRIP_APP + "?");
    }

    public final boolean isSearch() {
        return MTRIP_SEARCH.equalsIgnoreCase(url);
    }

    public final boolean isRefresh() {
        return MTRIP_REFRESH.equalsIgnoreCase(url);
    }

    /**
     * An action without a url does nothing.
     */
    public final boolean isNoAction() {
        return StringUtils.isEmpty(url);
    }

    /**
     * A link that another app handles: a WhatsApp link, or any scheme other than web and mtrip
     * links (tel:, mailto:, geo:, ...).
     */
    public final boolean isTypedLink() {
        // An index above 0 requires a scheme before the colon, so "tel:123" (index 3) qualifies
        // while ":x" does not; http, https and mtrip links are excluded unless they are WhatsApp
        // links.
        return isWhatsAppLink(url) || (!StringUtils.isEmpty(url) && url.indexOf(':') > 0
                && !url.startsWith(HTTP) && !url.startsWith("mtrip://"));
    }

    /**
     * The in-app screens that Navigator.openInternalLink opens; the query of a link, if any, is
     * ignored. The links that the menu router handles itself are not in this list.
     */
    public static boolean isInternalLink(final String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        final int queryIndex = url.indexOf('?');
        final String link = queryIndex > 0 ? url.substring(0, queryIndex) : url;
        return url.startsWith(MTRIP_DEEPLINK) || url.startsWith(MTRIP_ARTICLE) || url.startsWith(MTRIP_MESSAGE_AGENCY)
                || MTRIP_EXPENSE.equalsIgnoreCase(link) || MTRIP_GUIDE_DOCUMENTS.equalsIgnoreCase(link)
                || MTRIP_CONTACT.equalsIgnoreCase(link) || "mtrip://journal".equalsIgnoreCase(link)
                || "mtrip://import_trip".equalsIgnoreCase(link) || "mtrip://explore_map".equalsIgnoreCase(link)
                || "mtrip://vcc".equalsIgnoreCase(link) || MTRIP_ADD_VOYAGE_ITEMS.equalsIgnoreCase(link)
                || MTRIP_BOOK_NEW_TRIP.equalsIgnoreCase(link) || MTRIP_SHARE_NO_SOCIAL_NETWORK.equalsIgnoreCase(link)
                || "mtrip://share_voyage".equalsIgnoreCase(link) || ZENDESK_CHAT.equalsIgnoreCase(link);
    }
}
