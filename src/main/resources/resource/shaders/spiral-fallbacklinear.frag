#version 120
// Straight transit line from origin to destination, swLineWidth pixels wide. Shares of the way
// (0 at the origin, 1 at the destination) pick the faded-in part, the brighter travelled part and
// the glow that marks the fleet.
uniform float swLineWidth;
uniform float swOriginX;
uniform float swOriginY;
uniform float swDestX;
uniform float swDestY;
uniform float swProgressMin;
uniform float swProgressMax;
uniform float swGlowMin;
uniform float swGlowWidth;
uniform float swFadeinMin;
uniform float swFadeinMax;
varying vec2 pos;

void main()
{
	vec2 o = vec2(swOriginX, swOriginY);
	vec2 dir = vec2(swDestX, swDestY) - o;
	vec2 p = pos - o;
	float len2 = dot(dir, dir);
	float share = dot(p, dir) / len2;
	float line = 1.0 - abs(p.x * dir.y - p.y * dir.x) / sqrt(len2) / (0.5 * swLineWidth);
	if (!(line > 0.0 && share >= swFadeinMin && share <= swFadeinMax))
		discard;
	float a = 0.35;
	if (share >= swProgressMin && share <= swProgressMax)
		a = 0.7;
	float glow = clamp(1.0 - abs(share - (swGlowMin + 0.5 * swGlowWidth)) / (0.5 * swGlowWidth),
			0.0, 1.0);
	gl_FragColor = vec4(mix(vec3(0.5, 0.65, 1.0), vec3(1.0), glow), clamp(line * (a + glow), 0.0, 1.0));
}
