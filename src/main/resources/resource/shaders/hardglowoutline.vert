#version 120
// Textured sprite quad drawn by Sprite.draw: texture coordinates and the sprite colour pass
// through unchanged.
void main()
{
	gl_Position = ftransform();
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_FrontColor = gl_Color;
}
