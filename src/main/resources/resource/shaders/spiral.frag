#version 120
// Transit spiral around the sun: r = swSpiralIncline * (angle + swSpiralAngleOffset), drawn
// swSpiralWidth pixels wide between the clip radii and angles. The part already travelled is
// brighter, only the faded-in part is drawn, and a glow marks the fleet.
uniform float swVertexCenterX;
uniform float swVertexCenterY;
uniform float swSpiralWidth;
// -1 when the spiral was mirrored so that its angles increase outwards.
uniform float swSpiralYMultiplier;
// 1 when the arc crosses the negative x axis and its angles were moved above pi.
uniform float swSpiralAdjustAngle;
uniform float swSpiralAngleOffset;
// Pixels of radius per radian.
uniform float swSpiralIncline;
uniform float swSpiralClipInner;
uniform float swSpiralClipOuter;
uniform float swSpiralClipAngleMin;
uniform float swSpiralClipAngleMax;
uniform float swSpiralGlowDistanceMin;
uniform float swSpiralGlowWidth;
uniform float swSpiralProgressDistanceMin;
uniform float swSpiralProgressDistanceMax;
uniform float swSpiralProgressAngleMin;
uniform float swSpiralProgressAngleMax;
uniform float swSpiralFadeinDistanceMin;
uniform float swSpiralFadeinDistanceMax;
uniform float swSpiralFadeinAngleMin;
uniform float swSpiralFadeinAngleMax;
varying vec2 pos;

bool within(float v, float lo, float hi)
{
	return v >= lo && v <= hi;
}

void main()
{
	vec2 d = pos - vec2(swVertexCenterX, swVertexCenterY);
	float r = length(d);
	// Screen y grows downwards; map angles count counter-clockwise from the x axis.
	float angle = atan(-d.y * swSpiralYMultiplier, d.x);
	if (swSpiralAdjustAngle > 0.5 && angle < 0.0)
		angle += 6.2831853;
	float line = 1.0 - abs(r - swSpiralIncline * (angle + swSpiralAngleOffset))
			/ (0.5 * swSpiralWidth);
	if (!(line > 0.0
			&& within(r, swSpiralClipInner, swSpiralClipOuter)
			&& within(angle, swSpiralClipAngleMin, swSpiralClipAngleMax)
			&& within(r, swSpiralFadeinDistanceMin, swSpiralFadeinDistanceMax)
			&& within(angle, swSpiralFadeinAngleMin, swSpiralFadeinAngleMax)))
		discard;
	float a = 0.35;
	if (within(r, swSpiralProgressDistanceMin, swSpiralProgressDistanceMax)
			&& within(angle, swSpiralProgressAngleMin, swSpiralProgressAngleMax))
		a = 0.7;
	// The glow band is centred half the largest glow width (50 px on the Java side) past its
	// minimum distance.
	float glow = clamp(1.0 - abs(r - (swSpiralGlowDistanceMin + 25.0)) / (0.5 * swSpiralGlowWidth),
			0.0, 1.0);
	gl_FragColor = vec4(mix(vec3(0.5, 0.65, 1.0), vec3(1.0), glow), clamp(line * (a + glow), 0.0, 1.0));
}
