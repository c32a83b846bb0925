// Mirror editor image quad: positions in clip space, texture coordinates of the visible region.
attribute vec2 aPosition;
attribute vec2 aTexPosition;
varying vec2 vTexPosition;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTexPosition = aTexPosition;
}
