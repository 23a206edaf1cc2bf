precision mediump float;
uniform sampler2D u_Texture;
uniform vec3 u_Tint;
uniform float u_TintAmount;
uniform float u_Opacity;
varying vec2 v_TexCoordinate;

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    gl_FragColor = vec4(mix(color.rgb, u_Tint, u_TintAmount), color.a * u_Opacity);
}
