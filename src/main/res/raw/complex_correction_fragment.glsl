// Lens distortion and vignette. uLens and uVign run 0..1 with 0.5 neutral; uAlgorithm picks one
// of four radial models; resolution is the target size in pixels. uDebug1/uDebug2 are tuning
// hooks that the models do not use.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 resolution;
uniform float uVign;
uniform float uLens;
uniform int uAlgorithm;
uniform float uDebug1;
uniform float uDebug2;
varying vec2 vTexPosition;

void main() {
    float aspect = resolution.x / resolution.y;
    vec2 p = (vTexPosition - 0.5) * 2.0;
    p.x *= aspect;
    float r = length(p) / length(vec2(aspect, 1.0));
    float k = (uLens - 0.5) * 2.0;
    float f = 1.0;
    if (uAlgorithm == 0) {
        f = 1.0 + 0.5 * k * r * r;
    } else if (uAlgorithm == 1) {
        f = 1.0 + k * (0.3 * r * r + 0.2 * r * r * r * r);
    } else if (uAlgorithm == 2) {
        float a = clamp(1.2 * k * r, -1.2, 1.2);
        if (abs(a) > 0.0001) {
            f = a > 0.0 ? atan(a) / a : tan(a) / a;
        }
    } else {
        f = 1.0 / max(1.0 - 0.4 * k * r * r, 0.1);
    }
    vec2 q = p * f;
    q.x /= aspect;
    vec2 uv = q * 0.5 + 0.5;
    vec4 color = texture2D(uTexture, uv);
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        color = vec4(0.0, 0.0, 0.0, 1.0);
    }
    float v = (uVign - 0.5) * 2.0;
    color.rgb *= clamp(1.0 - v * smoothstep(0.3, 1.0, r), 0.0, 2.0);
    gl_FragColor = color;
}
