/*
 * Holds one item's display data (title, subtitle, description, caption, contact details and image
 * URLs) together with account data, so one object can serve as a place or as a saved account.
 * Identity, text and account fields are public, and the other strings sit behind getter and setter
 * pairs. Some of those pairs share a field, so one setter can overwrite what another stored.
 * isGeneralRole classifies role strings without touching any instance.
 */
package com.velbevik.guide;

import android.content.Context;

public final class ItemDetails {

	public int id;
	public String title, subtitle, description, caption;

	/**
	 * These private contact and image fields are reached only through the Context-taking accessors
	 * below.
	 */
	private String imageUrl, website, phone, hours, email, address, thumbnailUrl, iconUrl;

	public boolean enabled;

	// Account fields, stored by AppPreferences.saveAccount.
	public String name, webAppLogin, webAppPassword, webPage;
	public boolean isValidGroupInfo;
	/**
	 * These are held privately and reached only through their own setter and getter pairs.
	 */
	private String secretKey, royalty, topPoiName;

    /**
     * Each of these string accessors stores or returns the value as it is, so null in gives null
     * out.
     */
    public final void setThumbnailUrl (String thumbnail_url, Context context) { thumbnailUrl = thumbnail_url == null ? null : thumbnail_url; }
    public final void setIconUrl (String icon_url, Context context) { iconUrl = icon_url == null ? null : icon_url; }

    public final String getThumbnailUrl(Context context) { return thumbnailUrl == null ? null : thumbnailUrl; }
    public final String getIconUrl(Context context) { return iconUrl == null ? null : iconUrl; }

    public final String getCaption(Context context) { return caption == null ? null : caption; }

    public final void setHours(String hours, Context context) { this.hours = hours == null ? null : hours; }
    public final String getHours(Context context) { return hours == null ? null : hours; }

    public final void setImageUrl(String image_url, Context context) { imageUrl = image_url == null ? null : image_url; }
    public final String getImageUrl(Context context) { return imageUrl == null ? null : imageUrl; }

    public final void setWebsite(String website, Context context) { this.website = website == null ? null : website; }

    public final void setEmail(String email, Context context) { this.email = email == null ? null : email; }

    public final void setAddress(String address, Context context) { this.address = address == null ? null : address; }
    public final String getAddress(Context context) { return address == null ? null : address; }

    public final String getEmail(Context context) { return email == null ? null : email; }
    public final String getWebsite(Context context) { return website == null ? null : website; }

    public final void setPhone(String phone, Context context) { this.phone = phone == null ? null : phone; }
    public final String getPhone(Context context) { return phone == null ? null : phone; }

    public final void setSecretKey(String secretKey, Context context) { this.secretKey = secretKey; }
    public final String getSecretKey(Context context) { return secretKey; }

    // The account's first and last names are read as getWebsite and getPhone, its email as getImageUrl, its phone as getIconUrl.
    public final void setFirstName(String firstName, Context context) { this.website = firstName; }
    /**
     * First name and website share the website field, and last name and phone share the phone
     * field, so whichever setter ran last decides what both getters return.
     */
    public final String getFirstName(Context context) { return website; }

    public final void setLastName(String lastName, Context context) { this.phone = lastName; }
    public final String getLastName(Context context) { return phone; }

    public final void setRoyalty(String royalty, Context context) { this.royalty = royalty; }
    public final String getRoyalty(Context context) { return royalty; }

    public final void setTopPoiName(String topPoiName, Context context) { this.topPoiName = topPoiName; }
    public final String getTopPoiName(Context context) { return topPoiName; }

    public final String getWebAppPassword(Context context) { return webAppPassword; }

    /**
     * Returns false only for the five listed roles, compared without case, and true for anything
     * else, including null, since equalsIgnoreCase(null) is false. Example: "Tour_Leader" gives
     * false and "guide" gives true.
     */
    public static boolean isGeneralRole(String role) {
        return !"traveler".equalsIgnoreCase(role)
                && !"tour_leader".equalsIgnoreCase(role)
                && !"boh_watermark".equalsIgnoreCase(role)
                && !"principal".equalsIgnoreCase(role)
                && !"lead_traveler".equalsIgnoreCase(role);
    }
}
