package com.velbevik.dao.model;

/**
 * A synced object stored in a Z table under the id the server gave it (ZIDMTRIP).
 */
public abstract class Entity {
    public int id;
}
