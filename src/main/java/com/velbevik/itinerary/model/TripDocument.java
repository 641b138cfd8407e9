/*
 * Holds one trip document, bound by Jackson from the JSON keys named on its fields while unknown
 * keys are ignored, and sorts by its order field.
 */
package com.velbevik.itinerary.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model to handle trip document data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TripDocument implements Comparable {

    @JsonProperty("position")
    public String position;
    @JsonProperty("order")
    public int order;
    @JsonProperty("name")
    public String name;
    @JsonProperty("presigned_url")
    public String presigned_url;
    @JsonProperty("id")
    public int id;
    @JsonProperty("text")
    public String text;
    @JsonProperty("document_type")
    public String document_type;
    @JsonProperty("url")
    public String url;

    public final boolean isBefore() {
        // Matches "before" in any letter case; any other position, or null, gives false.
        return "before".equalsIgnoreCase(position);
    }

    @Override
    public int compareTo(final Object another) {
        // A null argument counts as smaller, and an argument of another type throws
        // ClassCastException on this cast.
        TripDocument that = (TripDocument) another;
        if (that == null) {
            return 1;
        }

        // Sorts ascending by order; documents with equal order compare as equal.
        return Integer.compare(this.order, that.order);
    }
}
