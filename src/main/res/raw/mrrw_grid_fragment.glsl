// Mirror editor grid lines and bands: one colour (alpha carries the fade).
precision mediump float;
uniform vec4 vColor;

void main() {
    gl_FragColor = vColor;
}
