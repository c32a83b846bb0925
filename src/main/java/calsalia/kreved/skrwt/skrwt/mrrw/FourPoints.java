/*
 * Holds four mutable corner points as public fields, each starting at the origin, which callers
 * read and overwrite directly.
 */
package calsalia.kreved.skrwt.skrwt.mrrw;

import calsalia.kreved.skrwt.skrwt.gl.utils.FloatPoint;

public class FourPoints {
    public FloatPoint topLeft = new FloatPoint(0f, 0f);
    public FloatPoint topRight = new FloatPoint(0f, 0f);
    public FloatPoint bottomLeft = new FloatPoint(0f, 0f);
    public FloatPoint bottomRight = new FloatPoint(0f, 0f);

}
