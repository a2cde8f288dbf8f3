#version 120
// Deliberately fails to compile: undeclared identifier.
void main()
{
	gl_FragColor = undeclaredColour;
}
