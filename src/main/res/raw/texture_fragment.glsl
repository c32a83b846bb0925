// uCropBounds: visible area in window pixels [left, right, bottom, top]; outside it the cleared
// background shows. uBounds: the crop box; outside it the image is darkened. Edge order may be
// either way round.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D uTexture;
uniform float uBounds[4];
uniform float uCropBounds[4];
varying vec3 vTexCoord;

bool inside(float l, float r, float b, float t, vec2 p) {
    return p.x >= min(l, r) && p.x <= max(l, r) && p.y >= min(b, t) && p.y <= max(b, t);
}

void main() {
    vec2 p = gl_FragCoord.xy;
    if (!inside(uCropBounds[0], uCropBounds[1], uCropBounds[2], uCropBounds[3], p)) {
        discard;
    }
    vec4 color = texture2D(uTexture, vTexCoord.xy / vTexCoord.z);
    if (!inside(uBounds[0], uBounds[1], uBounds[2], uBounds[3], p)) {
        color.rgb *= 0.4;
    }
    gl_FragColor = color;
}
