package com.velbevik.generated;

/**
 * Empty final class with no fields or methods.
 */
public final class GeneratedConstants {}
