#version 120
// The quad's vertices are given in the same pixel space as the sw* uniforms, so the untransformed
// vertex position is handed to the fragment shader.
varying vec2 pos;

void main()
{
	gl_Position = ftransform();
	pos = gl_Vertex.xy;
	gl_FrontColor = gl_Color;
}
