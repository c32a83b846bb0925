/*
 * Lists the editing tools; the surface picks its touch handling from the selected one, using None
 * as the fallback.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

public enum ToolType {
    None,
    Vertical,
    Horizontal,
    Stretch,
    VCorr,
    HCorr
}
