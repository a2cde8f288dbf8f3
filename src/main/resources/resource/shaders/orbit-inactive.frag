#version 120
// Orbit ring of an inactive location, in dim grey: brightest midway between its inner and outer
// radius, fading out at both edges.
uniform float swVertexCenterX;
uniform float swVertexCenterY;
uniform float swRadiusWidth;
uniform float swRadiusMax;
uniform float swRadiusMin;
varying vec2 pos;

void main()
{
	float r = distance(pos, vec2(swVertexCenterX, swVertexCenterY));
	float a = 1.0 - abs(r - 0.5 * (swRadiusMin + swRadiusMax)) / (0.5 * swRadiusWidth);
	gl_FragColor = vec4(0.4, 0.4, 0.4, 0.3 * clamp(a, 0.0, 1.0));
}
