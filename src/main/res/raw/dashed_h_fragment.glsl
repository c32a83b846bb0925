// Horizontal guide: dashes of 8 px along x.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform vec4 uColor;

void main() {
    if (mod(gl_FragCoord.x, 16.0) >= 8.0) {
        discard;
    }
    gl_FragColor = uColor;
}
