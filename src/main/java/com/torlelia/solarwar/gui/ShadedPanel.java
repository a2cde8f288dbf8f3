/*
 * Paints a screen-space background gradient through the "bgshade" shader when panel shader detail
 * is on, or a flat light grey-blue quad otherwise. The static bgPaint is shared with buttons,
 * tables, scroll panes and images, and the panel itself uses it as its own background under the
 * theme's.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gl.ShaderManager;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

/**
 * Widget subclass that supports a fake-shader 2-d background
 * gradient.
 */
public class ShadedPanel extends Widget
{
	/**
	 * Full-strength noise and no offset, so the gradient is anchored to the screen origin.
	 */
	public static void bgPaint(int x, int y, int w, int h, float alpha)
	{
		bgPaint(x, y, w, h, alpha, 1.0f, 0, 0);
	}

	public static void bgPaint(int x, int y, int w, int h, float alpha,
		float noiseStrength, int xOff, int yOff)
	{
		if (SystemSettings.getInstance().isDetailPanelShader())
		{
			Integer shader = ShaderManager.get("bgshade");
			// If detail is on but no usable program is registered, nothing is painted.
			if (shader != null && shader != 0)
			{
				int screenWidth = SystemSettings.getInstance().getScreenWidth();
				int screenHeight = SystemSettings.getInstance().getScreenHeight();
				GL11.glPushMatrix();
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glLoadIdentity();
				ARBShaderObjects.glUseProgramObjectARB(shader);
				
				Map<String,Float> params = new HashMap<String, Float>();
				// Subtracting the offset shifts the shader's origin. Scroll panes pass their
				// scroll position here so the pattern moves with the content.
				params.put("swShadeX", (float) (x - xOff));
				params.put("swShadeY", (float) (y - yOff));
				// Unlike the button shade, the width and height passed to the shader are the
				// screen size, not the quad size, so adjacent panels share one continuous
				// gradient.
				params.put("swShadeW", (float)screenWidth);
				params.put("swShadeH", (float)screenHeight);
				params.put("swShadeA", alpha);
				params.put("swShadeNoise", noiseStrength);
				ShaderManager.setupFloatParameters(shader, params);
				
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex2d(x, y);
				GL11.glVertex2d(x + w, y);
				GL11.glVertex2d(x + w, y + h);
				GL11.glVertex2d(x, y + h);
				GL11.glEnd();
				ARBShaderObjects.glUseProgramObjectARB(0);
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glPopMatrix();
				
			}
		}
		else
		{
			// The fallback color is fully opaque, so alpha and noise have no effect on this path.
			GL11.glPushMatrix();
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			float r = .8125f;
			float g = .8125f;
			float b = .8325f;
			GL11.glColor4f(r, g, b, 1.0f);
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
	 * The gradient is painted at full alpha before the theme background, which draws over it.
	 */
	protected void paintBackground(GUI gui)
	{
		int x = getX();
		int y = getY();
		int w = getWidth();
		int h = getHeight();
		
		bgPaint(x, y, w, h, 1.0f);
	
		super.paintBackground(gui);
	}
}
