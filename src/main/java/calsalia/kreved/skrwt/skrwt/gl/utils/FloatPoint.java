/*
 * Mutable 2D point that also serves as a vector. normalize and rotate change the point in place,
 * while avgTo and vectorTo return new objects and leave both inputs unchanged.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

public class FloatPoint {
        public float x, y;

        public FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public FloatPoint avgTo(FloatPoint p) {
            float x = (this.x + p.x) / 2;
            float y = (this.y + p.y) / 2;
            return new FloatPoint(x, y);
        }

        public float distTo(FloatPoint p) {
            float x = this.x - p.x;
            float y = this.y - p.y;
            return (float) Math.hypot(x, y);
        }

        public float len() {
            return (float)Math.hypot(x, y);
        }

        /**
         * A zero-length vector divides by zero here and leaves both components NaN.
         */
        public void normalize() {
            float len = len();
            x /= len;
            y /= len;
        }

        /**
         * Rotates around the origin by phi radians, counterclockwise when y points up. For
         * example, (1,0) by π/2 becomes (0,1). The temporaries make the new y use the original x.
         */
        public void rotate(float phi) {
            float x = (float) (this.x * Math.cos(phi) - this.y * Math.sin(phi));
            float y = (float) (this.x * Math.sin(phi) + this.y * Math.cos(phi));
            this.x = x;
            this.y = y;
        }

        public FloatPoint vectorTo(FloatPoint p1) {
            return new FloatPoint(p1.x - this.x, p1.y - this.y);
        }
    }
