/*
 * Holds, fixed at construction, a free-ratio flag and the width-to-height ratio CropTool keeps
 * when resizing.
 */
package calsalia.kreved.skrwt.skrwt.gl.autocrop;

public class CropRatio {
    private boolean mFreeRatio;
    private float mRatio;

    public CropRatio(boolean freeRatio, float ratio) {
        mFreeRatio = freeRatio;
        mRatio = ratio;
    }

    public float getRatio() {
        return mRatio;
    }

    public boolean isFreeRatio() {
        return mFreeRatio;
    }
}
