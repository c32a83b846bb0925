package calsalia.kreved.skrwt.skrwt.mrrw;

/**
 * Six tool selections, None among them; the enum holds only these constants.
 */
public enum ActiveTool {
    None, Vertical, Horizontal, Stretch, VCorr, HCorr
}
