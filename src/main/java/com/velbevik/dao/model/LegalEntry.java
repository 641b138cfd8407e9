package com.velbevik.dao.model;

/**
 * A legal text of a guide (ZLEGAL row): which guide it belongs to, its language, its kind
 * ("terms_conditions" or "privacy_policy") and the link it is read at, kept as its description.
 */
public abstract class LegalEntry {
    public final int guideId;
    public final String language;
    public final String modelType;
    public final String description;

    protected LegalEntry(int guideId, String language, String modelType, String link) {
        this.guideId = guideId;
        this.language = language;
        this.modelType = modelType;
        this.description = link;
    }
}
