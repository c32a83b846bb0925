/*
 * Four mirror modes; next steps through them in order, wrapping MirrorFull to None.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

public enum MirrorMode2 {
	None,
	MirrorBottom,
	MirrorTop,
	MirrorFull;
	public MirrorMode2 next() {
		return values()[(ordinal() + 1) % values().length];
	}
}
