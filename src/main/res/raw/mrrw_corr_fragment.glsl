// Keystone pass: perspective-correct lookup of the corrected quad.
precision mediump float;
uniform sampler2D uTexture;
varying vec3 vTexCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord.xy / vTexCoord.z);
}
