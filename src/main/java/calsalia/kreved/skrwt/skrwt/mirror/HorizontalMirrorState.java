package calsalia.kreved.skrwt.skrwt.mirror;

/**
 * Mirror across the vertical line (left/right), as MirrorRenderer reads it: the older
 * MirrorMode / mrrw.HorizontalMirrorState with the side and the free ("Any") variants split.
 * AnyToLeft takes the value the older renderer gave MirrorFull.
 */
public enum HorizontalMirrorState {
    None,
    AnyToRight,
    LeftToRight,
    RightToLeft,
    AnyToLeft;

    /**
     * Cycles in declaration order; AnyToLeft wraps back to None.
     */
    public HorizontalMirrorState next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
