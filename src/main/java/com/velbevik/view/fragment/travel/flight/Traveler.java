package com.velbevik.view.fragment.travel.flight;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.Database;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

// Unknown JSON properties are ignored when deserializing.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Traveler {

    @JsonProperty("id")
    public int id;

    @JsonProperty("first_name")
    public String first_name;

    @JsonProperty("last_name")
    public String last_name;

    @JsonProperty("email")
    public String email;

    @JsonProperty("status")
    public String status;

    /**
     * Jackson requires this no-argument constructor for readValue.
     */
    public Traveler() {

    }

    public Traveler(String first_name, String last_name, String email) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
    }

    /**
     * Copies every field, including id and status, which toJson leaves out.
     */
    private Traveler(Traveler copy) {
        id = copy.id;
        first_name = copy.first_name;
        last_name = copy.last_name;
        email = copy.email;
        status = copy.status;
    }

    /**
     * Fills fields from the contact picked in the returned Intent. With no URI or an empty cursor,
     * every field stays null. Any exception is logged, and the cursor goes to CursorUtils.close in
     * finally.
     */
    public Traveler(Intent data, Activity activity) {

        Cursor cursor = null;
        try {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            cursor = activity.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                last_name = Database.getString(cursor, ContactsContract.CommonDataKinds.SipAddress.DISPLAY_NAME);
                email = Database.getString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);

            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        } finally {
            CursorUtils.close(cursor);
        }
    }

    /**
     * Writes only email and names, never id or status. If put throws JSONException, an empty object is
     * returned, so callers always get a non-null value.
     */
    public final JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("email", email)
                    .put("first_name", first_name)
                    .put("last_name", last_name);
        } catch (JSONException e) {
            ErrorLogger.log(e, false);
            return new JSONObject();
        }
    }

    /**
     * A null list gives an empty list. A non-null list is copied element by element.
     */
    public static LinkedList<Traveler> copyAll(LinkedList<Traveler> travelers) {
        LinkedList<Traveler> copy = new LinkedList<Traveler>();
        if ((travelers == null)) {
            return copy;
        }
        for (Traveler traveler : travelers) {
            copy.add(new Traveler(traveler));
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Id must match exactly. The strings are compared case-insensitively after passing through
        // StringUtils.nullToEmpty.
        if (!(o instanceof Traveler)) {
            return false;
        }
        Traveler t = (Traveler) o;
        return id == t.id &&
                StringUtils.nullToEmpty(first_name).equalsIgnoreCase(StringUtils.nullToEmpty(t.first_name)) &&
                StringUtils.nullToEmpty(last_name).equalsIgnoreCase(StringUtils.nullToEmpty(t.last_name)) &&
                StringUtils.nullToEmpty(email).equalsIgnoreCase(StringUtils.nullToEmpty(t.email)) &&
                StringUtils.nullToEmpty(status).equalsIgnoreCase(StringUtils.nullToEmpty(t.status));
    }
}
