#version 120
// Panel background: the grey of ShadedPanel's flat fallback, a little darker towards the bottom
// right of the screen, with a grain fixed to the panel's (scrolled) origin.
uniform float swShadeX;
uniform float swShadeY;
// Screen size.
uniform float swShadeW;
uniform float swShadeH;
uniform float swShadeA;
uniform float swShadeNoise;
varying vec2 pos;

void main()
{
	vec2 p = floor(pos - vec2(swShadeX, swShadeY));
	float grain = fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
	float shade = 0.8125 - 0.04 * (pos.x / swShadeW + pos.y / swShadeH) + 0.05 * swShadeNoise * grain;
	gl_FragColor = vec4(shade, shade, shade + 0.02, swShadeA);
}
