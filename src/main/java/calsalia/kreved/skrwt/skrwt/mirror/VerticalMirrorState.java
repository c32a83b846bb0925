package calsalia.kreved.skrwt.skrwt.mirror;

/**
 * Mirror across the horizontal line (top/bottom), as MirrorRenderer reads it: the older
 * MirrorMode2 / mrrw.VerticalMirrorState with the side and the free ("Any") variants split.
 * AnyDown takes the value the older renderer gave MirrorFull.
 */
public enum VerticalMirrorState {
    None,
    AnyUp,
    BottomUp,
    TopDown,
    AnyDown;

    /**
     * Cycles in declaration order; AnyDown wraps back to None.
     */
    public VerticalMirrorState next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
