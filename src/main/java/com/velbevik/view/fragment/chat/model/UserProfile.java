/*
 * Holds a user's profile as read from Firestore, including the per-voyage map of thread IDs that
 * the chat thread code writes to. Profiles compare equal by uid alone, and isTourLeader reads the
 * user's role in a thread from that map.
 */
package com.velbevik.view.fragment.chat.model;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.velbevik.tools.StringUtils;

import java.util.Map;

@IgnoreExtraProperties
public class UserProfile {
    /**
     * Keyed by voyage ID, then by thread ID; thread creation stores 1 for each participant.
     */
    public Map<String, Map<String, Object>> threads;
    public String firstName;
    public String lastName;
    public String userName;
    public String uid;
    public Map<String, Boolean> hasLoggedIn;

    public UserProfile() {
    }

    public UserProfile(final String firstName, final String lastName, final String userName, final String uid, final Map<String, Boolean> hasLoggedIn) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
        this.uid = uid;
        this.hasLoggedIn=hasLoggedIn;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public Map<String, Map<String, Object>> getThreads() {
        return threads;
    }

    public void setThreads(final Map<String, Map<String, Object>> threads) {
        this.threads = threads;
    }


    /**
     * Compares uids ignoring case; a null uid here counts as empty, and a null uid on the other
     * profile never matches.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof UserProfile) {
            return StringUtils.nullToEmpty(this.uid).equalsIgnoreCase(((UserProfile) other).uid);
        }

        return false;
    }


    /**
     * Returns true when any voyage entry maps threadID to a value that parses to 2, so {"v1":
     * {"t9": 2}} gives true for "t9"; entries of 1 give false, and a non-numeric value throws
     * NumberFormatException.
     */
    public boolean isTourLeader(final String threadID) {
        if (threads != null) {
            for (final Map<String, Object> m : threads.values()) {
                if (m == null) continue;
                final Object v = m.get(threadID);
                if (v == null) continue;
                if (Long.valueOf(v.toString()) == 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
