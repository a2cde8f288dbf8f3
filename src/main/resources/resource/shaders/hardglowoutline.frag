#version 120
// Only the hard-edged glow around a sprite's opaque parts, not the sprite itself.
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

// Sprite.draw widens the quad past the image for the glow; there is nothing outside the image.
float alphaAt(vec2 c)
{
	if (c.x < 0.0 || c.y < 0.0 || c.x > 1.0 || c.y > 1.0)
		return 0.0;
	return texture2D(tex, c).a;
}

void main()
{
	vec2 c = gl_TexCoord[0].st;
	float reach = max(glowSize * swVertexPixelSize, swPixelSize);
	float near = 0.0;
	for (int i = 0; i < 8; i++) {
		float a = float(i) * 0.785398;
		vec2 d = vec2(cos(a), sin(a)) * reach;
		near = max(near, max(alphaAt(c + d), alphaAt(c + 0.5 * d)));
	}
	float outline = step(0.5, near) * (1.0 - step(0.5, alphaAt(c)));
	gl_FragColor = vec4(glowR, glowG, glowB, outline * gl_Color.a);
}
