// Mirror editor symmetry strokes: vColor, dashed in rings around the surface centre (uCX, uCY,
// in pixels).
precision mediump float;
uniform vec4 vColor;
uniform float uCX;
uniform float uCY;

void main() {
    if (mod(length(gl_FragCoord.xy - vec2(uCX, uCY)), 16.0) > 10.0) {
        discard;
    }
    gl_FragColor = vColor;
}
