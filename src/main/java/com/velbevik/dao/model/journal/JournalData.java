package com.velbevik.dao.model.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A trip journal (a ZJOURNAL row) with its entries, as the journal sync sends and receives it:
 * its share id (id) and local id, name, privacy, owner, voyage, whether it is the main journal,
 * its dates, and the user POIs its entries refer to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalData {
    @JsonProperty("id")
    public int id;
    @JsonProperty("id_local")
    public String idLocal;
    @JsonProperty("name")
    public String name;
    @JsonProperty("journal_privacy")
    public int privacy;
    @JsonProperty("user_id")
    public int userId;
    @JsonProperty("voyage_id")
    public int voyageId;
    @JsonProperty("isMain")
    public boolean isMain;
    @JsonProperty("created_at")
    public long createdAt;
    @JsonProperty("updated_at")
    public long updatedAt;
    @JsonProperty("journal_entries")
    public JournalEntryData[] journalEntries;
    @JsonProperty("user_pois")
    public Map<String, Object>[] user_pois;

    /** The sync sends its times in seconds (Journal.exportJournal); they are kept in milliseconds. */
    @JsonProperty("created_at")
    void setCreatedAtSeconds(long seconds) {
        createdAt = seconds * 1000;
    }

    @JsonProperty("updated_at")
    void setUpdatedAtSeconds(long seconds) {
        updatedAt = seconds * 1000;
    }

    /** The entries by their local id. */
    public HashMap<String, JournalEntryData> entriesByIdLocal() {
        HashMap<String, JournalEntryData> result = new HashMap<>();
        if (journalEntries != null) {
            for (JournalEntryData entry : journalEntries) {
                if (entry != null) {
                    result.put(entry.idLocal, entry);
                }
            }
        }
        return result;
    }
}
