#version 120
// One arc of a unit's status ring: between swRadiusMin and swRadiusMax and between the clip
// angles (radians, screen orientation), swMaxAlpha midway across the ring and swBaseAlpha at its
// edges.
uniform float swVertexCenterX;
uniform float swVertexCenterY;
uniform float swRadiusWidth;
uniform float swRadiusMax;
uniform float swRadiusMin;
uniform float swRed;
uniform float swGreen;
uniform float swBlue;
uniform float swClipAngleMin;
uniform float swClipAngleMax;
uniform float swBaseAlpha;
uniform float swMaxAlpha;
varying vec2 pos;

void main()
{
	vec2 d = pos - vec2(swVertexCenterX, swVertexCenterY);
	float r = length(d);
	float angle = atan(d.y, d.x);
	// Arcs may run past pi (the shield arc up to 2.5 pi), so the next turn is tried as well.
	float turned = angle + 6.2831853;
	bool inArc = (angle >= swClipAngleMin && angle <= swClipAngleMax)
			|| (turned >= swClipAngleMin && turned <= swClipAngleMax);
	if (!(inArc && r >= swRadiusMin && r <= swRadiusMax))
		discard;
	float edge = abs(r - 0.5 * (swRadiusMin + swRadiusMax)) / (0.5 * swRadiusWidth);
	gl_FragColor = vec4(swRed, swGreen, swBlue, mix(swMaxAlpha, swBaseAlpha, edge));
}
