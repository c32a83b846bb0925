/*
 * Holds two shared, mutable float fields, each starting at zero.
 */
package calsalia.kreved.skrwt.skrwt.debug;

public class DebugValues {
    public static float debugValue1 = 0.0f;
    public static float debugValue2 = 0.0f;
}
