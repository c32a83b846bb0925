/*
 * Four mirror modes; next() steps through them in declaration order and wraps from MirrorFull back
 * to None.
 */
package calsalia.kreved.skrwt.skrwt.mrrw;

public enum VerticalMirrorState {
    None, MirrorBottom, MirrorTop, MirrorFull;

    public VerticalMirrorState next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
