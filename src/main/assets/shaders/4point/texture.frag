// uBounds: the image frame in clip space [left, right, bottom, top]. What lies outside it is left
// out of the export, so on screen it is drawn at half alpha. With uHasFrame the frame edge is
// drawn as a line of uFrameColor, about 2 px wide (uWidth, uHeight: the screen in pixels).
precision mediump float;
uniform sampler2D uTexture;
uniform int uHasFrame;
uniform float uBounds[4];
uniform float uWidth;
uniform float uHeight;
uniform vec4 uFrameColor;
varying vec3 vTexCoord;
varying vec2 vPosition;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord.xy / vTexCoord.z);
    bool insideX = vPosition.x >= uBounds[0] && vPosition.x <= uBounds[1];
    bool insideY = vPosition.y >= uBounds[2] && vPosition.y <= uBounds[3];
    if (!(insideX && insideY)) {
        color.a *= 0.5;
    }
    if (uHasFrame == 1) {
        float dx = min(abs(vPosition.x - uBounds[0]), abs(vPosition.x - uBounds[1])) * uWidth * 0.5;
        float dy = min(abs(vPosition.y - uBounds[2]), abs(vPosition.y - uBounds[3])) * uHeight * 0.5;
        if ((dx < 1.0 && insideY) || (dy < 1.0 && insideX)) {
            color = uFrameColor;
        }
    }
    gl_FragColor = color;
}
