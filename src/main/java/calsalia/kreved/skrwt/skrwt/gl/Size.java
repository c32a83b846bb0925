/*
 * Mutable width and height holder that serves as an ISizeProvider; changes made through the
 * setters are seen by every object sharing the instance.
 */
package calsalia.kreved.skrwt.skrwt.gl;

public class Size implements ISizeProvider {

    private float mWidth, mHeight;

    public Size(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float aspectRatio() {
        return mWidth / mHeight;
    }

    /**
     * Divides in double precision, so the ratio keeps more digits than aspectRatio.
     */
    public double doubleAspectRatio() {
        return mWidth / (double)mHeight;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public void setWidth(float width) {
        mWidth = width;
    }
}
