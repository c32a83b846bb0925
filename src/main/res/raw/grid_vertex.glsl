// Overlay lines and bands in NDC; vShift moves the shadow pass by a few pixels.
attribute vec2 vPosition;
uniform vec2 vShift;

void main() {
    gl_Position = vec4(vPosition + vShift, 0.0, 1.0);
}
