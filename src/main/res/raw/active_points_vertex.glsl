// Four-point editor corner circles: one point sprite per corner, in clip space.
attribute vec2 vPosition;
attribute float aSelected;
uniform float uPointSize;
varying float vSelected;

void main() {
    gl_Position = vec4(vPosition, 0.0, 1.0);
    gl_PointSize = uPointSize;
    vSelected = aSelected;
}
