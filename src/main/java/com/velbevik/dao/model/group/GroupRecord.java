package com.velbevik.dao.model.group;

/**
 * A travel group (agency) profile, a ZGROUPINFO row: the group's server ids (groupId, and shareId
 * for the row), the user it was loaded for, its contact details, pages and picture, and its
 * settings (review of activities, language, corporate/office ids, contacts JSON).
 */
public class GroupRecord {
    public int groupId;
    public int shareId;
    public int userId;
    public String name;
    public String description;
    public String phone;
    public String email;
    public String forwardEmail;
    public String website;
    public String fbPage;
    public String twPage;
    public String pictureUrl;
    public String address1;
    public String address2;
    public String city;
    public String zip;
    public String country;
    public boolean canReviewActivities;
    public String languageCode;
    public String corporateId;
    public String officeId;
    public String groupContacts;
}
