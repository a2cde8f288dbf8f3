#version 120
// Warning cone of the mothership's main gun: a faint red area, pulsing with swConeBrightness.
// The cone starts at swShadowBase, points at swShadowDirection and reaches swShadowLimitAngle
// (radians) to either side.
uniform float swShadowBaseX;
uniform float swShadowBaseY;
uniform float swShadowDirectionX;
uniform float swShadowDirectionY;
uniform float swShadowLimitAngle;
uniform float swConeBrightness;
varying vec2 pos;

void main()
{
	vec2 base = vec2(swShadowBaseX, swShadowBaseY);
	vec2 axis = vec2(swShadowDirectionX, swShadowDirectionY) - base;
	if (!(dot(normalize(pos - base), normalize(axis)) >= cos(swShadowLimitAngle)))
		discard;
	gl_FragColor = vec4(1.0, 0.15, 0.1, 0.25 * swConeBrightness);
}
