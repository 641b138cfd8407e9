/*
 * Builds the title and HTML body of a message describing the user's main trip. buildSummary reads
 * the destinations and dates of the voyage marked main, writes a localized sentence with whatever
 * dates are set, adds a link to the trip's public page when its JSON holds one, and ends with the
 * current group's name and website. Failures are logged and the summary built so far is returned,
 * never null.
 */
package com.velbevik.guide;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.util.DateUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.web.HtmlUtils;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.Date;

public final class TripSummary {
    /**
     * body starts as an empty string so the later += never adds the text "null"; title stays null
     * when no destination name is found.
     */
    public static TripSummary buildSummary(Database db){
        
        TripSummary a = new TripSummary();
        a.body = "";
        
        try {
            // The inner query groups main-voyage destinations by guide name, newest start first;
            // the outer aggregate has no GROUP BY, so it returns exactly one row: the names joined
            // by commas, plus the JSON and dates of one of the grouped rows. With no main voyage
            // that row holds NULLs, yet the line breaks and group footer below are still appended.
            String query = " SELECT group_concat(ZDESTINATIONS_zguidename,',') "
                    + " ,ZVOYAGE_zjson,ZVOYAGE_ZSTARTDATE "
                    + " ,ZVOYAGE_ZENDDATE  "
                    + "  from ( SELECT "
                    + "  ZDESTINATIONS.zguidename as ZDESTINATIONS_zguidename   "
                    + " ,ZVOYAGE.zjson as ZVOYAGE_zjson "
                    + " ,ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE"
                    + " ,ZVOYAGE.ZENDDATE  as ZVOYAGE_ZENDDATE "
                    + " FROM ZDESTINATIONS  "
                    + " LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip"
                    + "   WHERE  zvoyage.zismain=1   "
                    + "   group by ZDESTINATIONS.zguidename  "
                    + "  order by ZVOYAGE.ZSTARTDATE desc "
                    + " ) ";
            Cursor c = db.rawQuery(query,null);
            try {
                Context ctx = db.context;
                // The aggregate yields a single row, so this loop body runs once.
                while (c!=null && c.moveToNext()) {
                    String destinations = c.getString(0);
                   
                    if(StringUtils.isEmpty(destinations)==false){
                        a.title = ctx.getString(R.string.My_trip_to_STRING, destinations);
                      
                        String message = ctx.getString(R.string.My_trip_to_STRING);
                        long s = c.getLong(2);
                        long e = c.getLong(3);
                        DateFormat df;
                        // Start and end values above 1 count as set: both set and equal gives the
                        // single-day sentence, both set and different gives a from-to range, only
                        // the start set gives the single-day sentence, and otherwise no date is
                        // shown.
                        if(s>1 && e>1){
                            df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        
                            if(s==e){
                                a.body += ctx.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING, destinations, //
                                    df.format(new Date(DateUtils.shiftByOffset(s, true)) //
                                      ));
                            }else{
                               a.body += ctx.getString(R.string.I_ll_be_visiting__1_STRING_from__2_STRING_to__3_STRING, destinations, //
                                        df.format(new Date(DateUtils.shiftByOffset(s, true)) //
                                          ), df.format(new Date(DateUtils.shiftByOffset(e, true)) // 
                                                  ));
                            }
                        }else if(s>1){
                            df = DateFormat.getDateInstance(DateFormat.MEDIUM);                        
                            a.body += ctx.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING, destinations, //
                                    df.format(new Date(DateUtils.shiftByOffset(s, true)) //
                                ));
                        }else{
                            a.body += ctx.getString(R.string.I_ll_be_visiting_STRING, destinations);
                        }
                    }
                    
                    // Malformed JSON throws here; the outer catch logs it and the body keeps only
                    // what was appended before.
                    String s = c.getString(1);
                    if(StringUtils.isEmpty(s) == false){
                        org.json.JSONObject o = new org.json.JSONObject(s);
                        String publicUrl = StringUtils.normalize(o.optString("public_url"));
                        if(StringUtils.isEmpty(publicUrl) == false){
                            publicUrl = HtmlUtils.link(publicUrl);
                            a.body += "<br><br>";
                            a.body += HtmlUtils.toHtml(ctx.getString(R.string.Check_out_my_trip_details_at_tow_points__STRING, publicUrl));                        
                        }                        
                    }

                    a.body += "<br><br>";
                    // Group details are loaded inside the loop, once per result row, and added
                    // after the two line breaks.
                    GroupInfo g = GroupInfo.loadCurrentGroup(db);
                    if(g!=null){
                        if(StringUtils.isEmpty(g.name) ==false){
                            a.body += ctx.getString(R.string.Sent_via_STRING, g.name) +"<br>";                                                                            
                        }
                        
                        if(StringUtils.isEmpty(g.website) ==false){
                            String ib = HtmlUtils.link(g.website);
                            a.body += ib;                                                                                                                 
                        }
                    }            
                }
                
            } finally {
                if(c!=null){
                    c.close();
                }
            }
            
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }
        
        return a;
    }
    
    public String title;
    /**
     * HTML text whose parts are separated by <br> tags, with links built by HtmlUtils.
     */
    public String body;
    
}
