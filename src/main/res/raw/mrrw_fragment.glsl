// Mirror editor image. uMirror: 0 none; 1-3 across the vertical line at uCX + uHShift, 4-6 across
// the horizontal line at uCY + uVShift (texture units). 1/4 reflect the lower coordinate side onto
// the upper, 2/5 the upper onto the lower, 3/6 reflect both sides about the line.
precision mediump float;
uniform sampler2D uTexture;
uniform int uMirror;
uniform float uHShift;
uniform float uVShift;
uniform float uCX;
uniform float uCY;
varying vec2 vTexPosition;

float reflect1(float p, float line, int side) {
    if (side == 1 && p > line) {
        return 2.0 * line - p;
    }
    if (side == 2 && p < line) {
        return 2.0 * line - p;
    }
    if (side == 3) {
        return 2.0 * line - p;
    }
    return p;
}

void main() {
    vec2 p = vTexPosition;
    if (uMirror >= 1 && uMirror <= 3) {
        p.x = reflect1(p.x, uCX + uHShift, uMirror);
    } else if (uMirror >= 4 && uMirror <= 6) {
        p.y = reflect1(p.y, uCY + uVShift, uMirror - 3);
    }
    gl_FragColor = texture2D(uTexture, clamp(p, 0.0, 1.0));
}
