/*
 * Turns raw touches into pan and scale callbacks on FourPointSurface. One finger reports its
 * movement as a pan once the touch is older than 120 ms and has moved at least a pixel. Two
 * fingers report spread ratio and turn angle as a scale, then the midpoint shift as a pan. The
 * moved flag, set on down and on pointer-up, makes the next move only record positions, so a
 * change in finger count never produces a jump.
 */
package calsalia.kreved.skrwt.skrwt.four_point;

import android.view.MotionEvent;

public class TouchGestureDetector {
   private float lastX;
   private float lastY;
   private float secondX;
   private float secondY;
   // When set, the next move only records positions without reporting a delta.
   private boolean moved = false;
   private long downTime = 0L;
   private FourPointSurface surface;

   public TouchGestureDetector(FourPointSurface surface) {
      this.surface = surface;
   }

   /**
    * Returns the turn in degrees from (x1,y1) to (x2,y2), not wrapped, so it spans -360 to 360.
    * Example: (1,0) to (0,1) gives 90.
    */
   public static float angleBetween(float x1, float y1, float x2, float y2) {
      float startAngle = (float)Math.atan2(y1, x1);
      return (float)Math.toDegrees((float)Math.atan2(y2, x2) - startAngle);
   }

   public boolean onTouchEvent(MotionEvent motionEvent) {
      int pointerCount = motionEvent.getPointerCount();
      int action = motionEvent.getActionMasked();
      switch(action) {
      case MotionEvent.ACTION_DOWN:
         this.lastX = motionEvent.getX();
         this.lastY = motionEvent.getY();
         this.moved = true;
         this.downTime = System.currentTimeMillis();
         break;
      case MotionEvent.ACTION_MOVE:
         if (pointerCount == 1) {
            // Moves in the first 120 ms are dropped without updating positions. Because moved is
            // still set then, the first later move only records where the finger is.
            if (System.currentTimeMillis() - this.downTime <= 120L) {
               return true;
            }

            if (!this.moved) {
               float dx = motionEvent.getX() - this.lastX;
               float dy = motionEvent.getY() - this.lastY;
               // Sub-pixel steps are not reported, yet positions still update, so those steps are
               // lost rather than summed.
               if (Math.abs(dx) >= 1.0F || Math.abs(dy) >= 1.0F) {
                  this.surface.onPanGesture(dx, dy, pointerCount);
               }
            }
            this.lastX = motionEvent.getX();
            this.lastY = motionEvent.getY();
         } else {
            if (pointerCount != 2) {
               return true;
            }

            float x0 = motionEvent.getX(0);
            float y0 = motionEvent.getY(0);
            float x1 = motionEvent.getX(1);
            float y1 = motionEvent.getY(1);
            if (!this.moved) {
               float oldCenterX = (this.lastX + this.secondX) * 0.5F;
               float oldCenterY = (this.lastY + this.secondY) * 0.5F;
               float dist = (float)Math.hypot(x0 - x1, y0 - y1);
               float oldDist = (float)Math.hypot(this.lastX - this.secondX, this.lastY - this.secondY);
               // Example: a spread growing from 100 to 200 pixels gives 2. The angle is the
               // previous finger direction minus the current one.
               float scaleDelta = dist / oldDist;
               float ang = angleBetween(x1 - x0, y1 - y0, this.secondX - this.lastX, this.secondY - this.lastY);
               this.surface.onScaleGesture(scaleDelta, ang);
               this.surface.onPanGesture((x0 + x1) * 0.5F - oldCenterX, (y0 + y1) * 0.5F - oldCenterY, pointerCount);
            }

            this.lastX = x0;
            this.lastY = y0;
            this.secondX = x1;
            this.secondY = y1;
         }
         // Three or more fingers return earlier and leave the flag as it was.
         this.moved = false;
         break;
      case MotionEvent.ACTION_POINTER_DOWN:
         if (pointerCount == 2) {
            // Both pointers are recorded by index, as the new pointer can take index 0.
            this.lastX = motionEvent.getX(0);
            this.lastY = motionEvent.getY(0);
            this.secondX = motionEvent.getX(1);
            this.secondY = motionEvent.getY(1);
         }
         break;
      case MotionEvent.ACTION_POINTER_UP:
         // The lifted finger's stored position is stale, so the next move only re-records
         // positions.
         this.moved = true;
         break;
      default:
         break;
      }

      return true;
   }
}
