/*
 * Button that draws its own background under the theme background: an optional panel gradient,
 * then a button shade that depends on a background color, both clipped against the screen and the
 * renderer's clip rectangle. The static bgPaint is shared with other widgets and images that need
 * the same shade. A model state callback plays a click sound on each change of the pressed state.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.ExtendedRenderer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.gl.ShaderManager;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Rect;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

/**
 * Button subclass that supports a fake-shader 2-d background
 * gradient.
 */
public class ShadedButton extends Button
{
	static Logger log = Logger.getLogger(ShadedButton.class.getName());
	
	/**
	 * When true, a full-opacity panel gradient is painted beneath the button shade.
	 */
	private boolean fakePanel = false;
	
	/**
	 * Last pressed state that produced a sound; it keeps repeated state callbacks with an
	 * unchanged pressed flag from replaying the click.
	 */
	private boolean lastPressedSoundState = false;
	
	private boolean buttonShade = true;
	
	public ShadedButton()
	{
		setTheme("button");
		addSoundCallback();
	}
	
	public ShadedButton(String text)
	{
		super(text);
		setTheme("button");
		addSoundCallback();
	}
	
	private void addSoundCallback()
	{
		// The model fires this on any state change, such as hover, so the sound is played only
		// when the pressed flag actually flips.
		getModel().addStateCallback(new Runnable(){
			public void run()
			{
				boolean pressed = getModel().isPressed();
				if (pressed != lastPressedSoundState)
				{
					if (pressed)
					{
						SoundManager.play("buttonclick_down", ShadedButton.this);
					}
					else
					{
						SoundManager.play("buttonclick_up", ShadedButton.this);
					}
					lastPressedSoundState = pressed;
				}
			}
		});
	}
	
	/**
	 * Static call to paint button shade.
	 */
	public static void bgPaint(int x, int y, int w, int h, Color bgColor)
	{
		if (SystemSettings.getInstance().isDetailButtonShader())
		{
			// The shader path runs only if a program named "buttonshade" is registered with a
			// non-zero handle; otherwise nothing is drawn at all, and the flat fallback is not
			// used.
			Integer shader = ShaderManager.get("buttonshade");
			if (shader != null && shader != 0)
			{
				int screenWidth = SystemSettings.getInstance().getScreenWidth();
				int screenHeight = SystemSettings.getInstance().getScreenHeight();
				float r = .97f;
				float g = .97f;
				float b = 1.0f;
				float a = 1.0f;
				
				if (bgColor != null)
				{
					r = bgColor.getRedFloat();
					g = bgColor.getGreenFloat();
					b = bgColor.getBlueFloat();
					a = bgColor.getAlphaFloat();
				}
				// Darkness is scaled into the range .15 to 1, and darker colors get higher alpha.
				// With the default color (.97, .97, 1.0): darkness = .06/3 = .02, scaled to .167,
				// so amin is about .334 and amax is about .875. For black, both are 1.
				float darkness = (3 - (r + g + b)) / 3;
				darkness = .15f + .85f * darkness;
				float amin = a * (.2f + darkness * .8f);
				float amax = a * (.85f + darkness * .15f);
				
				// Texturing is turned off and the modelview is reset, so the quad is drawn in raw
				// screen coordinates. The push and pop calls restore the caller's matrix
				// afterwards.
				GL11.glPushMatrix();
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glLoadIdentity();
				ARBShaderObjects.glUseProgramObjectARB(shader);
				
				Map<String,Float> params = new HashMap<String, Float>();
				params.put("swShadeX", (float)x);
				params.put("swShadeY", (float)y);
				params.put("swShadeW", (float)w);
				params.put("swShadeH", (float)h);
				params.put("swShadeWindowW", (float)screenWidth);
				params.put("swShadeWindowH", (float)screenHeight);
				params.put("swShadeR", r);
				params.put("swShadeG", g);
				params.put("swShadeB", b);
				params.put("swShadeAmin", amin);
				params.put("swShadeAmax", amax);
				ShaderManager.setupFloatParameters(shader, params);
				
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex2d(x, y);
				GL11.glVertex2d(x + w, y);
				GL11.glVertex2d(x + w, y + h);
				GL11.glVertex2d(x, y + h);
				GL11.glEnd();
				// Unbinds the program and turns texturing back on so that later drawing by the GUI
				// is not shaded.
				ARBShaderObjects.glUseProgramObjectARB(0);
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glPopMatrix();
			}
		}
		else
		{
			float r = .97f;
			float g = .97f;
			float b = 1.0f;
			float a = 1.0f;
			
			if (bgColor != null)
			{
				r = bgColor.getRedFloat();
				g = bgColor.getGreenFloat();
				b = bgColor.getBlueFloat();
				a = bgColor.getAlphaFloat();
			}
			float darkness = (3 - (r + g + b)) / 3;
			darkness = .15f + .85f * darkness;
			// The flat fallback uses the same darkness as the shader path. For the default color,
			// alpha becomes .525 + .167 * .475, about .604, and the channels are dimmed to roughly
			// 78.5% (red, green) and 81.25% (blue).
			a = a * (.525f + darkness * .475f);
			r = (float) (r * .785);
			g = (float) (g * .785); 
			b = (float) (b * .8125);
			GL11.glPushMatrix();
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glColor4f(r, g, b, a);
			GL11.glLoadIdentity();
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glVertex2d(x, y);
			GL11.glVertex2d(x + w, y);
			GL11.glVertex2d(x + w, y + h);
			GL11.glVertex2d(x, y + h);
			GL11.glEnd();
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glPopMatrix();
		}
	}

	/**
	 * Null makes bgPaint use its default near-white color; subclasses override this to tint the
	 * shade.
	 */
	protected Color getBGColor()
	{
		return null;
	}
	
	protected void paintBackground(GUI gui)
	{
		int screenWidth = SystemSettings.getInstance().getScreenWidth();
		int screenHeight = SystemSettings.getInstance().getScreenHeight();
		
		int x = getX();
		int y = getY();
		int w = getWidth();
		int h = getHeight();
		// Skips every layer, the theme background included, when the widget lies fully off screen.
		if (!(x > screenWidth || y > screenHeight || x + w < 0 || y + h < 0))
		{
			// Assumes the GUI renderer is an ExtendedRenderer; a null clip rectangle means no
			// clipping is in effect.
			Rect clipRect = ((ExtendedRenderer)gui.getRenderer()).getClipRect();
			if (clipRect == null || !(x > clipRect.getRight() 
				|| y > clipRect.getBottom() || x + w < clipRect.getX() 
				|| y + h < clipRect.getY()))
			{
				if (fakePanel)
				{
					ShadedPanel.bgPaint(x, y, w, h, 1.0f);
				}
				if (buttonShade)
				{
					Color bgColor = getBGColor();
					bgPaint(x, y, w, h, bgColor);
				}
				// The theme background is painted last, on top of the panel and the shade.
				super.paintBackground(gui);
			}
		}
	}

	public boolean isFakePanel()
	{
		return fakePanel;
	}

	public void setFakePanel(boolean fakePanel)
	{
		this.fakePanel = fakePanel;
	}

	public boolean isButtonShade()
	{
		return buttonShade;
	}

	public void setButtonShade(boolean buttonShade)
	{
		this.buttonShade = buttonShade;
	}
}
