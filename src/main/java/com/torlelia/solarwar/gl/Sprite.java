/*
 * Draws a rectangular region of a texture as a textured quad in immediate-mode OpenGL, with an
 * optional registered shader program, a tint colour and a rotation. Constructors fix the pixel
 * region and its drawn size (pixel size times scale) and precompute the region's texture
 * coordinates in updateRatios. draw maps those coordinates onto one quad placed at a point, while
 * tileDraw repeats the quad at many points in one batch. Shader handles come from ShaderManager by
 * id, so a shader must be loaded before setShader is called with its id.
 */
package com.torlelia.solarwar.gl;

import com.torlelia.solarwar.XYPair;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

public class Sprite {
	static Logger log = Logger.getLogger(Sprite.class.getName());
	/**
	 * Shared with every copy made by clone.
	 */
	private Texture texture;

	/**
	 * Region of the texture image in pixels; the offsets give its top-left corner.
	 */
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;

	/**
	 * Region converted to texture coordinates by updateRatios and used for every quad drawn.
	 */
	private float ratioOffsetX;
	private float ratioOffsetY;
	private float ratioWidth;
	private float ratioHeight;

	/**
	 * Size of the drawn quad in world units, before any per-call localScale.
	 */
	private float scaledWidth;
	private float scaledHeight;

	// LWJGL handle for the shader.
	private int shader = 0;
	// String ID of the shader being used.
	private String shaderId = null;
	/**
	 * Extra float uniforms sent with the shader on each draw; they must contain glowSize when the
	 * shader id is hardglow or hardglowoutline.
	 */
	private Map<String, Float> shaderFloats = null;

	/**
	 * Tint passed to glColor4f before each draw; opaque white by default.
	 */
	private float red = 1;
	private float green = 1;
	private float blue = 1;
	private float alpha = 1;

	// Internal rotation of the sprite, added to the rotation given when
	// drawing.
	private float baseRotation = 0.0f;

	/**
	 * Uses the whole image at its pixel size.
	 */
	public Sprite(TextureLoader loader, String ref) {
		this(loader, ref, 1.0f);
	}

	/**
	 * An IOException from loading the texture prints the trace and ends the process. For example,
	 * scale 0.5 on a 64x32 image gives a 32x16 quad.
	 */
	public Sprite(TextureLoader loader, String ref, float scale) {
		try {
			texture = loader.getTexture(ref);
			offsetX = 0;
			offsetY = 0;
			width = texture.getImageWidth();
			height = texture.getImageHeight();
			scaledWidth = width * scale;
			scaledHeight = height * scale;
			updateRatios();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(-1);
		}
	}

	public Sprite(TextureLoader loader, String ref, int offsetX, int offsetY,
			int width, int height, float scale) {
		try {
			texture = loader.getTexture(ref);
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.width = width;
			this.height = height;
			scaledWidth = width * scale;
			scaledHeight = height * scale;
			updateRatios();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(-1);
		}
	}

	public Sprite(TextureLoader loader, String ref, int offsetX, int offsetY,
			int width, int height, float scale, float baseRotation) {
		this(loader, ref, offsetX, offsetY, width, height, scale);
		this.baseRotation = baseRotation;
	}

	/**
	 * Used by clone; it copies the drawn size directly, so a size changed through setScaledWidth
	 * or setScaledHeight is kept.
	 */
	private Sprite(Texture texture, int offsetX, int offsetY, int width,
			int height, float scaledWidth, float scaledHeight, float baseRotation) {
		this.texture = texture;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
		this.scaledWidth = scaledWidth;
		this.scaledHeight = scaledHeight;
		this.baseRotation = baseRotation;
		updateRatios();
	}

	/**
	 * The copy keeps the region, drawn size and base rotation but starts with the default colour,
	 * no shader and no shader floats.
	 */
	@Override
	public Sprite clone() {
		return new Sprite(texture, offsetX, offsetY, width, height,
				scaledWidth, scaledHeight, baseRotation);
	}

	/**
	 * A null id turns the shader off. An unknown id is logged and leaves the previous handle in
	 * place while shaderId still changes, and shaderId alone decides the glow padding in draw.
	 */
	public void setShader(String shaderId) {
		this.shaderId = shaderId;
		if (shaderId == null) {
			shader = 0;
		} else {
			Integer s = ShaderManager.get(shaderId);
			if (s != null) {
				shader = s;
			} else {
				log.warn("Shader " + shaderId + " not found in ShaderManager.");
			}
		}
	}

	/**
	 * Scales each pixel value by texture.getWidth()/getImageWidth(), and heights likewise; for
	 * example, an offset of 32 with getWidth 0.5 and an image width of 64 gives 32*0.5/64 = 0.25.
	 */
	private void updateRatios() {
		ratioOffsetX = ((float) offsetX * texture.getWidth())
				/ texture.getImageWidth();
		ratioOffsetY = ((float) offsetY * texture.getHeight())
				/ texture.getImageHeight();
		ratioWidth = ((float) width * texture.getWidth())
				/ texture.getImageWidth();
		ratioHeight = ((float) height * texture.getHeight())
				/ texture.getImageHeight();
	}

	/**
	 * Returns the whole texture image width, not the region width.
	 */
	public int getWidth() {
		return texture.getImageWidth();
	}

	public int getHeight() {
		return texture.getImageHeight();
	}

	/**
	 * The larger of the image width and height, for example 64 for a 64x32 image.
	 */
	public int getLargerImageSize() {
		int width = getWidth();
		int height = getHeight();
		if (width > height) {
			return width;
		} else {
			return height;
		}
	}

	public float getScaledHeight() {
		return scaledHeight;
	}

	public float getScaledHeight(float localScale) {
		return scaledHeight * localScale;
	}

	public float getScaledWidth() {
		return scaledWidth;
	}

	public float getScaledWidth(float localScale) {
		return scaledWidth * localScale;
	}

	public void setScaledWidth(float scaledWidth) {
		this.scaledWidth = scaledWidth;
	}

	public void setScaledHeight(float scaledHeight) {
		this.scaledHeight = scaledHeight;
	}

	/**
	 * Size of one image pixel in texture coordinates, passed to shaders as swPixelSize.
	 */
	public float getPixelSize() {
		return texture.getWidth() / texture.getImageWidth();
	}

	public void setColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * The map is stored, not copied, so later changes to it affect later draws.
	 */
	public void setShaderFloats(Map<String, Float> floats) {
		shaderFloats = floats;
	}

	Texture getTexture() {
		return texture;
	}

	/**
	 * Draws with (x, y) as the top-left corner, no rotation and scale 1.
	 */
	public void draw(int x, int y) {
		draw(x, y, 0, false, 1);
	}

	public void draw(float x, float y, float rotation, boolean centerCoordinates) {
		draw(x, y, rotation, centerCoordinates, 1);
	}

	/**
	 * localScale multiplies the stored drawn size for this call only, and the centering flag
	 * applies to both axes.
	 */
	public void draw(float x, float y, float rotation,
			boolean centerCoordinates, float localScale) {
		float localScaledWidth = scaledWidth * localScale;
		float localScaledHeight = scaledHeight * localScale;
		draw(x, y, rotation, centerCoordinates, centerCoordinates,
				localScaledWidth, localScaledHeight);
	}

	/**
	 * Draws one quad with its corner or centre at (x, y), rotated about that point by rotation
	 * plus baseRotation; nothing is drawn when either size is zero.
	 */
	public void draw(float x, float y, float rotation,
			boolean centerXCoordinate, boolean centerYCoordinate,
			float localScaledWidth, float localScaledHeight) {

		// Glow shaders need room outside the sprite, so overSize is the fraction by which the quad
		// grows: glowSize 4 on a 32-wide quad gives 2*4/32 = 0.25.
		float overSize = 0f;
		if (shaderId != null && (shaderId.equals("hardglow") 
				|| shaderId.equals("hardglowoutline"))) {
			float glowSize = shaderFloats.get("glowSize");
			overSize = (2f * glowSize) / localScaledWidth;
		}

		if (localScaledWidth == 0 || localScaledHeight == 0)
			return;
		// Translating before rotating makes the rotation pivot on (x, y), and the push/pop pair
		// keeps these transforms away from later drawing.
		GL11.glPushMatrix();
		GL11.glColor4f(red, green, blue, alpha);
		texture.bind();
		GL11.glTranslatef(x, y, 0);
		if (rotation + baseRotation != 0) {
			GL11.glRotatef(rotation + baseRotation, 0.0f, 0.0f, 1.0f);
		}
		// Centering shifts the quad back by half its size so that (x, y) lands in its middle.
		float anchorX = 0;
		float anchorY = 0;
		if (centerXCoordinate) {
			anchorX = -(localScaledWidth / 2.0f);
		}
		if (centerYCoordinate) {
			anchorY = -(localScaledHeight / 2.0f);
		}

		float texBaseX = ratioOffsetX;
		float texBaseY = ratioOffsetY;
		float texWidth = ratioWidth;
		float texHeight = ratioHeight;
		float vertexBaseX = anchorX;
		float vertexBaseY = anchorY;
		float vertexWidth = localScaledWidth;
		float vertexHeight = localScaledHeight;

		// Grows the texture window and the quad by the same fraction and shifts each back by half
		// to keep the sprite centred: with overSize 0.25 and width 32, the quad becomes 40 wide
		// and starts 4 units further left.
		if (overSize > 0) {
			texWidth += overSize * ratioWidth;
			texHeight += overSize * ratioHeight;
			texBaseX -= overSize * ratioWidth / 2f;
			texBaseY -= overSize * ratioHeight / 2f;
			vertexWidth += overSize * localScaledWidth;
			vertexHeight += overSize * localScaledHeight;
			vertexBaseX -= overSize * localScaledWidth / 2f;
			vertexBaseY -= overSize * localScaledHeight / 2f;
		}

		// Default uniforms go in first so shaderFloats entries with the same name override them;
		// swVertexPixelSize is texture units per world unit of the quad.
		if (shader != 0) {
			Map<String, Float> params = new HashMap<String, Float>();
			params.put("swPixelSize", getPixelSize());
			params.put("swVertexPixelSize", texWidth / vertexWidth);
			if (shaderFloats != null) {
				for (String key : shaderFloats.keySet()) {
					params.put(key, shaderFloats.get(key));
				}
			}
			// The program is bound before the uniforms are set because the uniform calls act on
			// the bound program.
			ARBShaderObjects.glUseProgramObjectARB(shader);
			ShaderManager.setupFloatParameters(shader, params);
		}

		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(texBaseX, texBaseY); // top left
		GL11.glVertex2f(vertexBaseX, vertexBaseY);
		GL11.glTexCoord2f(texBaseX, texBaseY + texHeight); // bottom left
		GL11.glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
		GL11.glTexCoord2f(texBaseX + texWidth, texBaseY + texHeight); // bottom
																		// right
		GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
		GL11.glTexCoord2f(texBaseX + texWidth, texBaseY); // top right
		GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);
		GL11.glEnd();

		// Unbinding restores fixed-function drawing for whatever is drawn next.
		if (shader != 0) {
			ARBShaderObjects.glUseProgramObjectARB(0);
		}

		GL11.glPopMatrix();
	}

	/**
	 * Draws the full region at its stored drawn size, with each pair as a top-left corner, all
	 * inside one glBegin/glEnd; no rotation, centering or shader is applied.
	 */
	public void tileDraw(List<XYPair> coords) {
		GL11.glPushMatrix();
		GL11.glColor4f(red, green, blue, alpha);
		texture.bind();
		float texBaseX = ratioOffsetX;
		float texBaseY = ratioOffsetY;
		float texWidth = ratioWidth;
		float texHeight = ratioHeight;
		float vertexWidth = scaledWidth;
		float vertexHeight = scaledHeight;
		GL11.glBegin(GL11.GL_QUADS);

		for (XYPair xy : coords) {
			float vertexBaseX = (float) xy.getX();
			float vertexBaseY = (float) xy.getY();
			GL11.glTexCoord2f(texBaseX, texBaseY); // top left
			GL11.glVertex2f(vertexBaseX, vertexBaseY);
			GL11.glTexCoord2f(texBaseX, texBaseY + texHeight); // bottom left
			GL11.glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
			GL11.glTexCoord2f(texBaseX + texWidth, texBaseY + texHeight); // bottom
																			// right
			GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY
					+ vertexHeight);
			GL11.glTexCoord2f(texBaseX + texWidth, texBaseY); // top right
			GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);
		}

		GL11.glEnd();
		GL11.glPopMatrix();
	}
}
