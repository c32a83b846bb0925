// Grey checkerboard of 16 px squares, shown where the image is transparent.
precision mediump float;

void main() {
    vec2 cell = floor(gl_FragCoord.xy / 16.0);
    float shade = mod(cell.x + cell.y, 2.0) < 1.0 ? 0.8 : 0.6;
    gl_FragColor = vec4(vec3(shade), 1.0);
}
