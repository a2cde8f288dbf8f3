#version 120
// Valid; only the fragment stage of test-broken fails to compile.
void main()
{
	gl_Position = ftransform();
}
