package com.velbevik.dao.services;

/**
 * Polled by long imports between units of work: once it reports false the import stops early and
 * keeps what it wrote so far.
 */
public interface CancelCheck {

    boolean isRunning();
}
