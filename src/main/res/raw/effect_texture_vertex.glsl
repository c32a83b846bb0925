// Full-screen pass: positions in -1..1, texture coordinates in 0..1.
attribute vec2 aPosition;
attribute vec2 aTexPosition;
varying vec2 vTexPosition;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTexPosition = aTexPosition;
}
