package com.velbevik.guide;

import com.velbevik.database.Database;
import com.velbevik.tools.ErrorLogger;

/**
 * The links between travel groups and their ancillary services (ZGROUPANCILLARY).
 */
public final class GroupAncillaryQueries {

    private GroupAncillaryQueries() {
    }

    /** Drops every service link of the group, before its list is imported again. */
    public static void deleteByGroup(int groupId, Database db) {
        try {
            db.delete("ZGROUPANCILLARY", "ZGROUPID=?", new String[]{String.valueOf(groupId)});
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
    }
}
