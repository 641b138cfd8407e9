/*
 * Reads, stores and clears the locally cached group profile shown by the guide, and fetches its
 * picture. Server JSON enters through saveGroupFromJson, which uses only the first array element,
 * turns it into a GroupRecord with parseGroup and hands it to DaoFactory. loadGroupById reads one
 * row back from ZGROUPINFO into a GroupInfo. Pictures are stored in the images folder under the
 * file name taken from their URL, and both the download and the delete use that same path rule.
 * deletePictureFiles reads the URLs from ZGROUPINFO, so it has to run before clearGroupData
 * empties that table.
 */
package com.velbevik.guide;

import android.database.Cursor;

import com.velbevik.database.DaoFactory;
import com.velbevik.database.Database;
import com.velbevik.dao.model.group.GroupRecord;
import com.velbevik.net.Downloader;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class GroupInfo extends GroupRecord {
    /**
     * Only the id is set here; loadGroupById assigns every other column one by one after
     * construction.
     */
    public GroupInfo(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Passes the account share id from preferences as the user filter, so a value of zero or less
     * leaves only the main-trip group eligible.
     */
    public static GroupInfo loadCurrentGroup(Database db) {
        return loadGroupById(AppPreferences.getAccountShareId(db.context), db);
    }

    // Prefers the group of the main trip over the user's own group.
    public static GroupInfo loadGroupById(int userId, Database db) {
        // The WHERE clause reads as (main-trip match) OR zuser match, because AND binds tighter
        // than OR, and the user clause is appended only for a positive id. The ORDER BY ranks the
        // main-trip row 1 and user rows 10. For example, with userId 42 and a main trip on group
        // 7, group 7 is returned even when group 9 also belongs to user 42.
        try (Cursor cursor = db.rawQuery(
                new StringBuilder("SELECT ZGROUPINFO.ZGROUPID as ZGROUPINFO_ZGROUPID, ZGROUPINFO.ZNAME as ZGROUPINFO_ZNAME, ZGROUPINFO.zphone as ZGROUPINFO_zphone, ZGROUPINFO.zemail as ZGROUPINFO_zemail, ZGROUPINFO.zwebsite as ZGROUPINFO_zwebsite, ZGROUPINFO.zdescription as ZGROUPINFO_zdescription, ZGROUPINFO.zfb_page as ZGROUPINFO_zfb_page, ZGROUPINFO.zpictureurl as ZGROUPINFO_zpictureurl, ZGROUPINFO.zidshare as ZGROUPINFO_zidshare, ZGROUPINFO.zaddress1 as ZGROUPINFO_zaddress1, ZGROUPINFO.zaddress2 as ZGROUPINFO_zaddress2, ZGROUPINFO.ztwpage as ZGROUPINFO_ztwpage, ZGROUPINFO.zcity as ZGROUPINFO_zcity, ZGROUPINFO.zcountry as ZGROUPINFO_zcountry, ZGROUPINFO.zzip  as ZGROUPINFO_zzip, ZGROUPINFO.zforward_email  as ZGROUPINFO_zforward_email, ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES  as ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES, ZGROUPINFO.ZGROUPCONTACTS  as ZGROUPINFO_ZGROUPCONTACTS, ZGROUPINFO.ZOFFICEID  as ZGROUPINFO_ZOFFICEID, ZGROUPINFO.ZCORPORATEID  as ZGROUPINFO_ZCORPORATEID")
                        .append(", (  SELECT zvoyage.ZGROUPID              FROM zvoyage             WHERE zismain = 1 ) as CURRENT_TRAVEL_GROUP_ID ")
                        .append(" FROM ZGROUPINFO WHERE  CURRENT_TRAVEL_GROUP_ID>0 and zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID ")
                        .append(userId > 0 ? " or zgroupinfo.zuser=".concat(String.valueOf(userId)) : "")
                        .append(" order by  case when CURRENT_TRAVEL_GROUP_ID>0  AND zgroupinfo.zgroupid = CURRENT_TRAVEL_GROUP_ID  then 1 else 10 end asc ")
                        .toString(), null)) {
            // Only the first, best-ranked row is read; no row, a null cursor or any error gives a
            // null result.
            if (cursor != null && cursor.moveToFirst()) {
                GroupInfo group = new GroupInfo(Database.getInt(cursor, "ZGROUPINFO_ZGROUPID"));
                group.name = Database.getString(cursor, "ZGROUPINFO_ZNAME");
                group.phone = Database.getString(cursor, "ZGROUPINFO_zphone");
                group.email = Database.getString(cursor, "ZGROUPINFO_zemail");
                group.website = Database.getString(cursor, "ZGROUPINFO_zwebsite");
                group.description = Database.getString(cursor, "ZGROUPINFO_zdescription");
                group.fbPage = Database.getString(cursor, "ZGROUPINFO_zfb_page");
                group.pictureUrl = Database.getString(cursor, "ZGROUPINFO_zpictureurl");
                group.shareId = Database.getInt(cursor, "ZGROUPINFO_zidshare");
                group.address1 = Database.getString(cursor, "ZGROUPINFO_zaddress1");
                group.address2 = Database.getString(cursor, "ZGROUPINFO_zaddress2");
                group.twPage = Database.getString(cursor, "ZGROUPINFO_ztwpage");
                group.city = Database.getString(cursor, "ZGROUPINFO_zcity");
                group.country = Database.getString(cursor, "ZGROUPINFO_zcountry");
                group.zip = Database.getString(cursor, "ZGROUPINFO_zzip");
                group.forwardEmail = Database.getString(cursor, "ZGROUPINFO_zforward_email");
                // The column is an integer flag, and only the value 1 counts as true.
                group.canReviewActivities = Database.getInt(cursor, "ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES") == 1;
                group.corporateId = Database.getString(cursor, "ZGROUPINFO_ZCORPORATEID");
                group.officeId = Database.getString(cursor, "ZGROUPINFO_ZOFFICEID");
                group.groupContacts = Database.getString(cursor, "ZGROUPINFO_ZGROUPCONTACTS");
                return group;
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return null;
    }

    /**
     * Does nothing for a null array or a missing first element. Any failure while parsing, saving
     * or downloading is logged and swallowed, so the caller gets no signal.
     */
    public static void saveGroupFromJson(JSONArray response, int userId, boolean withLargePicture, boolean trackAnalytics, Database db) {
        if (response == null) {
            return;
        }
        try {
            JSONObject sourceGroup = response.optJSONObject(0);
            if (sourceGroup == null) {
                return;
            }
            // The high-resolution preference decides which picture URL parseGroup keeps, and that
            // URL in turn names the file checked below.
            GroupRecord group = parseGroup(sourceGroup, userId, AppPreferences.getInstance(db.context).highRes);
            if (trackAnalytics) {
                EventAnalytics.setGroupId(db.context, group.groupId);
                EventAnalytics.setGroupName(db.context, group.name);
            }
            // The group is saved before the download starts, so the record exists even if the
            // picture never arrives.
            DaoFactory.getInstance(db.context).saveGroup(group, withLargePicture);
            if (!StringUtils.isEmpty(group.pictureUrl)) {
                String path = FileStorage.getInstance(db.context).getImagesFolderPath() + "/" + FileUtils.getFileName(group.pictureUrl);
                // Downloads only when large pictures are requested and no file with that name is
                // already cached; an existing file is kept as it is.
                if (!new File(path).exists() && withLargePicture) {
                    Downloader.download(group.pictureUrl, path, db.context);
                }
            }
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
    }

    /**
     * Missing keys fall back to org.json defaults: empty strings, zero ids and false for the
     * review flag. The language defaults to en when empty. With useLargePicture the x2 URL is used
     * only if it is non-empty, so an absent picture_big_x2 gives the picture_big URL.
     */
    private static GroupRecord parseGroup(JSONObject sourceGroup, int userId, boolean useLargePicture) {
        GroupRecord group = new GroupRecord();
        group.groupContacts = sourceGroup.optString("group_contacts");
        // userId comes from the caller, not from the JSON.
        group.userId = userId;
        group.address1 = sourceGroup.optString("address1");
        group.address2 = sourceGroup.optString("address2");
        group.groupId = sourceGroup.optInt("group_id");
        group.shareId = sourceGroup.optInt("id");
        group.city = sourceGroup.optString("city");
        group.country = sourceGroup.optString("country");
        group.description = sourceGroup.optString("description");
        group.email = sourceGroup.optString("email");
        group.fbPage = sourceGroup.optString("fb_page");
        group.website = sourceGroup.optString("website");
        group.forwardEmail = sourceGroup.optString("forward_email");
        group.zip = sourceGroup.optString("zip");
        group.name = sourceGroup.optString("name");
        group.phone = sourceGroup.optString("phone");
        group.twPage = sourceGroup.optString("tw_page");
        group.officeId = sourceGroup.optString("office_id");
        group.corporateId = sourceGroup.optString("corporate_id");
        group.canReviewActivities = sourceGroup.optBoolean("can_review_activities");
        group.languageCode = StringUtils.defaultIfEmpty(sourceGroup.optString("language_code"), "en");
        group.pictureUrl = useLargePicture && !StringUtils.isEmpty(sourceGroup.optString("picture_big_x2"))
                ? sourceGroup.optString("picture_big_x2")
                : sourceGroup.optString("picture_big");
        return group;
    }

    /**
     * Custom rows of ZANCILLARY are removed together with the group rows. Errors are logged, not
     * thrown, and the result is true in every case.
     */
    public static boolean clearGroupData(Database db) {
        try {
            db.delete("ZGROUPINFO", (String) null);
            db.delete("ZANCILLARY", "ZISCUSTOM=1");
        } catch (Throwable t) {
            ErrorLogger.log(t, false);
        }
        return true;
    }

    /**
     * Deletes the cached picture of every stored group row, building each path exactly as
     * saveGroupFromJson does. A file that is already gone only makes File.delete return false.
     * Errors are logged and true is returned.
     */
    public static boolean deletePictureFiles(Database db) {
        try (Cursor cursor = db.rawQuery("select zpictureurl from ZGROUPINFO ", null)) {
            String directory = FileStorage.getInstance(db.context).getImagesFolderPath();
            while (cursor != null && cursor.moveToNext()) {
                new File(directory + "/" + FileUtils.getFileName(cursor.getString(0))).delete();
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return true;
    }

    /**
     * Checks the top level of the stored contacts JSON for any of five keys. For example,
     * {"phone":"1"} gives true, while {} or an empty string gives false; malformed JSON is logged
     * and also gives false.
     */
    public final boolean hasContactInfo() {
        if (!StringUtils.isEmpty(groupContacts)) {
            try {
                JSONObject contacts = new JSONObject(groupContacts);
                return contacts.has("website") || contacts.has("email") || contacts.has("phone") || contacts.has("zendesk_chat") || contacts.has("zendesk_chat_account");
            } catch (JSONException ex) {
                ErrorLogger.log(ex, false);
            }
        }
        return false;
    }
}
