package com.velbevik.auth;

/**
 * Receiver of an outside sign-in (status 215) that the login screens hold while it runs; this
 * build has no outside sign-in to report to it.
 */
public interface AuthCallback {
}
