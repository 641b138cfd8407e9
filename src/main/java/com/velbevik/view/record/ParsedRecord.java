/*
 * Turns one row of split text fields into a record with fixed positions: tokens 0 to 11 fill the
 * string fields in declaration order after StringUtils.clean, and token 12 becomes the active
 * flag.
 */
package com.velbevik.view.record;

import com.velbevik.tools.StringUtils;

public final class ParsedRecord {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	public String name;
	public String address;
	public String phone;
	public String website;
	public String email;
	public String latitude;
	public String longitude;
	public String category;
	public String description;
	public String imageUrl;
	public String link;
	public String notes;
	public boolean active;
	
	
	// -----------------------------------------------------------------------
	// CONSTRUCTORS
	// -----------------------------------------------------------------------	
	public ParsedRecord(final String[] tokens) {
		name = StringUtils.clean(tokens[0]);
		address = StringUtils.clean(tokens[1]);
		phone = StringUtils.clean(tokens[2]);
		website = StringUtils.clean(tokens[3]);
		email = StringUtils.clean(tokens[4]);
		latitude = StringUtils.clean(tokens[5]);
		longitude = StringUtils.clean(tokens[6]);
		category = StringUtils.clean(tokens[7]);
		description = StringUtils.clean(tokens[8]);
		imageUrl = StringUtils.clean(tokens[9]);
		link = StringUtils.clean(tokens[10]);
		notes = StringUtils.clean(tokens[11]);
		// The array must hold at least 13 entries or this throws ArrayIndexOutOfBoundsException;
		// extra entries are ignored. The Object cast picks that toBoolean overload.
		active = StringUtils.toBoolean((Object)tokens[12]);
	}
}
