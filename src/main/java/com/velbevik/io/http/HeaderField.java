package com.velbevik.io.http;

/**
 * One request header of a request sent with ApiClient.post.
 */
public final class HeaderField {

    public final String name;
    public final String value;

    public HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
