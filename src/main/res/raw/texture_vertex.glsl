// Image quad: aPosition is x, y, z, w; aUVZ is the projective weight q of each corner, so the
// fragment shader divides (s*q, t*q) by q for a perspective-correct lookup.
attribute vec4 aPosition;
attribute vec2 aTexPosition;
attribute float aUVZ;
varying vec3 vTexCoord;

void main() {
    gl_Position = aPosition;
    vTexCoord = vec3(aTexPosition * aUVZ, aUVZ);
}
