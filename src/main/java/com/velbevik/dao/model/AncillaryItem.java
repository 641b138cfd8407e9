package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * An ancillary service (booking page, airport transfer, lounge, survey...) of a travel group: read
 * from the voyage JSON's "ancillaries" and stored in ZANCILLARY, or read back from ZANCILLARY with its
 * name and url already translated and its url template filled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AncillaryItem {
    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("type")
    public String ancillary_type;
    @JsonProperty("color")
    public String color;
    @JsonProperty("symbol")
    public String symbol;
    @JsonProperty("url")
    public String url;
    @JsonProperty("url_is_template")
    public boolean urlIsTemplate;
    @JsonProperty("is_custom")
    public boolean isCustom;
    @JsonProperty("affiliate_id")
    public String affiliateId;
    @JsonProperty("affiliate_sub_id")
    public String affiliateSubId;
    /** Name by language code (ZTRANSLATIONS). */
    @JsonProperty("translations")
    public Map<String, String> translations;
    /** Url by language code (ZURLTRANSLATIONS). */
    @JsonProperty("url_translations")
    public Map<String, String> urlTranslations;
    /** Set when the item came from the server's list rather than from the database. */
    public boolean imported;
}
