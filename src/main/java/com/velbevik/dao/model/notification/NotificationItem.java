package com.velbevik.dao.model.notification;

/**
 * A stored contextual notification (a ZNOTIFICATION row): the place sku it fires for, its voyage
 * and user, the message shown and its JSON data.
 */
public class NotificationItem {
    public String sku;
    public long voyageId;
    public long userId;
    public String message;
    public String data;
}
