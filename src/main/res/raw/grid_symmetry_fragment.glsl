// Symmetry overlay: as grid_fragment, dashed in rings around the surface centre (uCX, uCY).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform vec4 vColor;
uniform float cropQuad[8];
uniform float uCropBounds[4];
uniform float uCX;
uniform float uCY;

float side(vec2 a, vec2 b, vec2 p) {
    return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
}

void main() {
    vec2 p = gl_FragCoord.xy;
    vec2 a = vec2(cropQuad[0], cropQuad[1]);
    vec2 b = vec2(cropQuad[2], cropQuad[3]);
    vec2 c = vec2(cropQuad[4], cropQuad[5]);
    vec2 d = vec2(cropQuad[6], cropQuad[7]);
    vec4 s = vec4(side(a, b, p), side(b, c, p), side(c, d, p), side(d, a, p));
    bool inQuad = all(greaterThanEqual(s, vec4(0.0))) || all(lessThanEqual(s, vec4(0.0)));
    bool inCrop = p.x >= min(uCropBounds[0], uCropBounds[1]) && p.x <= max(uCropBounds[0], uCropBounds[1])
            && p.y >= min(uCropBounds[2], uCropBounds[3]) && p.y <= max(uCropBounds[2], uCropBounds[3]);
    if (!inQuad || !inCrop || mod(length(p - vec2(uCX, uCY)), 16.0) > 10.0) {
        discard;
    }
    gl_FragColor = vColor;
}
