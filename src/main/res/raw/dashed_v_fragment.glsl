// Vertical guide: dashes of 8 px along y.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform vec4 uColor;

void main() {
    if (mod(gl_FragCoord.y, 16.0) >= 8.0) {
        discard;
    }
    gl_FragColor = uColor;
}
