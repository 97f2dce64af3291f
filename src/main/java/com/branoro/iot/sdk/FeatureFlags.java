/*
 * Fixed build switches and string settings held as static constants; every flag here is true.
 */
package com.branoro.iot.sdk;

public final class FeatureFlags {
    /**
     * Initialised by a method call, so unlike the primitive constants below it is not a
     * compile-time constant and is read at run time rather than inlined into callers.
     */
    public final static boolean featureFlagA = Boolean.parseBoolean("true");

    /**
     * Boxed Boolean fields are not constant variables either, so they are also read at run time.
     */
    public final static Boolean featureFlagB = true;
    public final static Boolean featureFlagC = true;
    public final static Boolean featureFlagD = true;
    public final static Boolean featureFlagE = true;
    public final static Boolean featureFlagF = true;
    public final static Boolean featureFlagG = true;
    public final static Boolean featureFlagH = true;
    public final static Boolean featureFlagI = true;
    public final static Boolean featureFlagJ = true;

    public final static boolean useStandardPort = true;
    public final static boolean familyEnabled = true;
    public final static boolean requestManagerEnabled = true;
    public final static boolean loggingEnabled = true;
    public final static boolean stateReportEnabled = true;
    public final static String region = "inland";
    public final static String channel = "SLK";
    public final static String flavor = "debug";
}
