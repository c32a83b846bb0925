/*
 * Two global floats that any code can read or write.
 */
package calsalia.kreved.skrwt.skrwt.debug;

public class DebugParams {
    public static float valueX;
    public static float valueY;
}
