#version 120
// Sprite.draw centres the sprite on the origin before moving it into place, so the untransformed
// vertex position is relative to the sprite centre, in pixels.
varying vec2 pos;

void main()
{
	gl_Position = ftransform();
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_FrontColor = gl_Color;
	pos = gl_Vertex.xy;
}
