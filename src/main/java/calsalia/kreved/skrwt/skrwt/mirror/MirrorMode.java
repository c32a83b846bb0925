/*
 * Lists four mirror modes; next() steps through them in declaration order and wraps from
 * MirrorFull back to None.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

public enum MirrorMode {
    None,
    MirrorRight,
    MirrorLeft,
    MirrorFull;

    public MirrorMode next() {
        MirrorMode[] modes = values();
        return modes[(this.ordinal() + 1) % modes.length];
    }
}
