#version 120
// Sprite with a hard-edged glow around its opaque parts.
uniform sampler2D tex;
// One texel, in texture coordinates.
uniform float swPixelSize;
// One screen pixel, in texture coordinates.
uniform float swVertexPixelSize;
// Glow reach, in screen pixels.
uniform float glowSize;
uniform float glowR;
uniform float glowG;
uniform float glowB;
// 1 keeps the texture's colours, 0 paints the sprite in the plain sprite colour.
uniform float texColorImpact;

// Sprite.draw widens the quad past the image for the glow; there is nothing outside the image.
vec4 texelAt(vec2 c)
{
	if (c.x < 0.0 || c.y < 0.0 || c.x > 1.0 || c.y > 1.0)
		return vec4(0.0);
	return texture2D(tex, c);
}

void main()
{
	vec2 c = gl_TexCoord[0].st;
	vec4 t = texelAt(c);
	// At least one texel, so a sprite drawn very small still shows its glow.
	float reach = max(glowSize * swVertexPixelSize, swPixelSize);
	float near = 0.0;
	for (int i = 0; i < 8; i++) {
		float a = float(i) * 0.785398;
		vec2 d = vec2(cos(a), sin(a)) * reach;
		near = max(near, max(texelAt(c + d).a, texelAt(c + 0.5 * d).a));
	}
	float glow = step(0.5, near);
	vec3 body = mix(gl_Color.rgb, t.rgb * gl_Color.rgb, texColorImpact);
	gl_FragColor = vec4(mix(vec3(glowR, glowG, glowB), body, t.a), max(t.a, glow) * gl_Color.a);
}
