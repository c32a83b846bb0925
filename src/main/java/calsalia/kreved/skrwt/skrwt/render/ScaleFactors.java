package calsalia.kreved.skrwt.skrwt.render;

/**
 * Plain static fields with no synchronisation. Every reader sees whatever was written last.
 */
public class ScaleFactors {
    public static float scaleX;
    public static float scaleY;
}
