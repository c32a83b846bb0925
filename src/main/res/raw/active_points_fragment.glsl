// A filled disc for a selected corner, a ring for the others.
precision mediump float;
uniform vec4 uColor;
varying float vSelected;

void main() {
    float r = length(gl_PointCoord - vec2(0.5));
    if (r > 0.5 || (vSelected < 0.5 && r < 0.38)) {
        discard;
    }
    gl_FragColor = uColor;
}
