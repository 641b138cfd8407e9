/*
 * Describes one guide entry built from a JSON object, with a localized title, free and purchase
 * status and a short name. Two constructors serve different sources: one takes the name from the
 * text after the last dot and checks whether a free period covers today, the other keeps the full
 * path as name and reads download, purchase and unlock state from AppPreferences. Equality and
 * hashing both compare name ignoring case.
 */
package com.velbevik.guide;

import android.content.Context;

import com.velbevik.util.DateUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.util.Date;

public final class GuideItem {
    public org.json.JSONArray languages;

    public boolean free;
    public String name;
    public boolean purchased;
    public String localizedTitle;
    public boolean selected = false;
    public boolean loading = false;
    public boolean header = false;
    public String path;
    public boolean downloaded;
    
    private org.json.JSONObject titles;
    
    /**
     * The first constructor never sets type, so its items keep this default.
     */
    public int type = 4;
    
    /**
     * A null guide leaves every field at its default. Example: path "com.trips.paris" gives name
     * "paris", while a path whose only dot is at index 0 keeps the whole path as name.
     */
    public GuideItem(String path, org.json.JSONObject guide) {
        if(guide == null ){
            return;
        }
        this.path = path;

        int startIndex = path.lastIndexOf(".");
        
        if(startIndex>0){
            this.name = path.substring(startIndex+1);
        }else{
            this.name = path;    
        }
        
                
        this.free = isFreeNow(guide);
        this.titles = guide.optJSONObject("titles");
        this.languages = guide.optJSONArray("languages");
    }
    
    public GuideItem(String path, org.json.JSONObject guide, int type, Context ctx) {
        if(guide == null){
            return;
        }
        
        this.type = type;
                
        
        this.path = path;
        this.name = path;  
        titles = guide.optJSONObject("titles");
        // titles must be assigned on the line before, since getTitle reads it.
        this.localizedTitle = getTitle(ctx);
        this.downloaded = AppPreferences.isDownloaded(path, ctx);
        // A downloaded guide counts as purchased even without a purchase or unlock record.
        this.purchased = (AppPreferences.isPurchased(path, ctx) || AppPreferences.isUnlocked(path, ctx)) || downloaded;

        AppPreferences.setPoiCount(StringUtils.normalize(this.path), guide.optInt("nb_pois_full_version"), ctx);
    }
       
    public String getTitle(Context ctx){
        String language = AppPreferences.getLocale(ctx).getLanguage();
        return findTitle(language);
    }

    /**
     * Falls back from the requested language to "en" and then to the text after the last dot of
     * path; optString returns an empty string for a missing key, so a missing entry moves on to
     * the next step. A null titles throws inside the try and is logged before the same fallback.
     */
    private String findTitle(String language){
        String ret = null;
        
        try {
            ret = titles.optString(language);
            if(!StringUtils.isEmpty(ret)){               
                return ret;
            }
            
            ret = titles.optString("en");
            if(!StringUtils.isEmpty(ret)){               
                return ret;
            }
            
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        
        return deriveName();
    }


    private String deriveName(){
        String ret = "";
            
        if(StringUtils.isEmpty(this.path) == false){                  
            try {
                // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole
                // path is returned.
                ret = this.path.substring(this.path.lastIndexOf(".")+1);                        
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            }                        
        }
        
        return ret;
    }
    
    /**
     * The first constructor sets only free and the second only purchased, so each kind of item
     * becomes available through one of the two.
     */
    public boolean isAvailable() {
        return purchased || free;
    }
    /**
     * Both dates are cut to the start of their day, so the free window includes its first and last
     * day: with start and end on the same day, the item is free for that whole day only.
     */
    private static boolean isFreeNow(org.json.JSONObject item) {
        boolean free = false;
        try {
            if (item != null && item.optBoolean("free")) {

                Date today = DateUtils.startOfDay(new Date());

                // starting date
               {
                    Date dateS = new Date();
                    dateS.setTime(DateUtils.toMillisOrNow(item.optInt("free_start_date")));
                    dateS = DateUtils.startOfDay(dateS);

                    // so it becomes free only when on date
                    if (today.before(dateS)) {
                        return false;
                    }
                }

                // end date
               {
                    Date dateE = new Date();
                    dateE.setTime(DateUtils.toMillisOrNow(item.optInt("free_end_date")));
                    dateE = DateUtils.startOfDay(dateE);

                    // so it is not free when not on date
                    if (today.after(dateE)) {
                        return false;
                    }
                }
                free = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        return free;
    }
    
    public GuideItem() {}
    
    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        
        if(o instanceof GuideItem) {
            String other = ((GuideItem) o).name;
            return other == null ? this.name == null : other.equalsIgnoreCase(this.name);
        } else {
            return super.equals(o);
        }
    }

    /**
     * Folds each char by uppercasing then lowercasing, as equalsIgnoreCase does when comparing, so
     * names equal ignoring case get equal hashes.
     */
    @Override
    public int hashCode() {
        int h = 0;
        if(name != null) {
            for(int i = 0; i < name.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
            }
        }
        return h;
    }
}
