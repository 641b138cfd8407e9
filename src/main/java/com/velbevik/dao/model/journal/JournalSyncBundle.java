package com.velbevik.dao.model.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's answer to the journal list sync: the account's journals.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalSyncBundle {
    @JsonProperty("journals")
    public JournalData[] journals;
}
