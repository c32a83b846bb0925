// Four-point image quad: aPosition in clip space; aUVZ is the projective weight q of each corner,
// so the fragment shader divides (s*q, t*q) by q for a perspective-correct lookup.
attribute vec2 aPosition;
attribute vec2 aTexPosition;
attribute float aUVZ;
varying vec3 vTexCoord;
varying vec2 vPosition;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vPosition = aPosition;
    vTexCoord = vec3(aTexPosition * aUVZ, aUVZ);
}
