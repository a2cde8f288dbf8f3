#version 120
// The part of a sprite between two radii around its centre, with a bright rim at the warp edge.
uniform sampler2D tex;
// One texel, in texture coordinates.
uniform float swPixelSize;
// One screen pixel, in texture coordinates.
uniform float swVertexPixelSize;
uniform float swVertexCenterX;
uniform float swVertexCenterY;
uniform float swRadiusMin;
uniform float swRadiusMax;
// Rim width in pixels, and its opacity.
uniform float swEdgeSize;
uniform float swEdgeAlpha;
varying vec2 pos;

void main()
{
	vec4 t = texture2D(tex, gl_TexCoord[0].st) * gl_Color;
	float r = distance(pos, vec2(swVertexCenterX, swVertexCenterY));
	// The cut is softened over one texel's width on screen.
	float soft = swPixelSize / swVertexPixelSize;
	float inside = smoothstep(swRadiusMin - soft, swRadiusMin, r)
			* (1.0 - smoothstep(swRadiusMax, swRadiusMax + soft, r));
	// The warp edge is the inner radius of the outgoing image and the outer one of the arriving
	// image, whose inner radius is 0.
	float edge = swRadiusMin > 0.0 ? swRadiusMin : swRadiusMax;
	float rim = swEdgeAlpha * clamp(1.0 - abs(r - edge) / swEdgeSize, 0.0, 1.0);
	gl_FragColor = vec4(mix(t.rgb, vec3(0.6, 0.8, 1.0), rim), t.a * max(inside, rim));
}
