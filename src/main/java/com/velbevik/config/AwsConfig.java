/*
 * Holds fixed settings: the AWS region used (US East 1) and a constant five-value weight array.
 */
package com.velbevik.config;

import com.amazonaws.regions.Regions;

public final class AwsConfig {

    public static final Regions region = Regions.US_EAST_1;

    public static final double[] weights = new double[]{0.4d, 0.5d, 0.08d, 0.5d, 1.0d};
}
