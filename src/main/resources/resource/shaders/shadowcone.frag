#version 120
// Shades what the sun hides from the selected location (as in Location.canSee): points farther
// away than the sun and within swShadowLimitAngle of the direction to it.
uniform float swVertexCenterX;
uniform float swVertexCenterY;
uniform float swShadowBaseX;
uniform float swShadowBaseY;
uniform float swShadowLimitAngle;
varying vec2 pos;

void main()
{
	vec2 base = vec2(swShadowBaseX, swShadowBaseY);
	vec2 toSun = vec2(swVertexCenterX, swVertexCenterY) - base;
	vec2 toPoint = pos - base;
	// Written so that a NaN (the sun itself selected) draws nothing.
	if (!(length(toPoint) > length(toSun)
			&& dot(normalize(toPoint), normalize(toSun)) >= cos(swShadowLimitAngle)))
		discard;
	gl_FragColor = vec4(0.2, 0.05, 0.05, 0.4);
}
