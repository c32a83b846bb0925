// Translucent blue for debug areas.
precision mediump float;

void main() {
    gl_FragColor = vec4(0.1, 0.4, 1.0, 0.35);
}
