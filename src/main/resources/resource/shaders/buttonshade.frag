#version 120
// Button background in the button colour: swShadeAmax at the top edge down to swShadeAmin at the
// bottom, a little less opaque towards the sides, lit slightly from the top left of the window.
uniform float swShadeX;
uniform float swShadeY;
uniform float swShadeW;
uniform float swShadeH;
uniform float swShadeWindowW;
uniform float swShadeWindowH;
uniform float swShadeR;
uniform float swShadeG;
uniform float swShadeB;
uniform float swShadeAmin;
uniform float swShadeAmax;
varying vec2 pos;

void main()
{
	float down = clamp((pos.y - swShadeY) / swShadeH, 0.0, 1.0);
	float side = abs(clamp((pos.x - swShadeX) / swShadeW, 0.0, 1.0) - 0.5);
	float light = 1.0 - 0.05 * (pos.x / swShadeWindowW + pos.y / swShadeWindowH);
	gl_FragColor = vec4(vec3(swShadeR, swShadeG, swShadeB) * light,
			mix(swShadeAmax, swShadeAmin, clamp(down + 0.3 * side, 0.0, 1.0)));
}
