uniform mat4 uMatModel;
uniform mat4 uMatView;
uniform mat4 uMatProj;
attribute vec3 vPos;
attribute vec2 vTex;
varying vec2 tex;

void main() {
    tex = vTex;
    gl_Position = uMatProj * uMatView * uMatModel * vec4(vPos, 1.0);
}
