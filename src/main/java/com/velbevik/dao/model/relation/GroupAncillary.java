package com.velbevik.dao.model.relation;

import com.velbevik.dao.model.AncillaryItem;

/**
 * Link of a travel group to one of its ancillary services (a ZGROUPANCILLARY row); the service is
 * named by its id and whether it is a custom one.
 */
public class GroupAncillary {
    public final int groupId;
    public final int ancillaryId;
    public final boolean ancillaryIsCustom;

    public GroupAncillary(int groupId, AncillaryItem item) {
        this.groupId = groupId;
        this.ancillaryId = item.id;
        this.ancillaryIsCustom = item.isCustom;
    }
}
