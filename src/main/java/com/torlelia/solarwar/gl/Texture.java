package com.torlelia.solarwar.gl;

import org.lwjgl.opengl.GL11;

/**
 * An image uploaded as a GL texture. The texture may be larger than the image (power-of-two
 * padding), so getWidth/getHeight give the image's extent in texture coordinates.
 */
public class Texture {

	private int textureId;
	private final int imageWidth;
	private final int imageHeight;
	private final int textureWidth;
	private final int textureHeight;

	Texture(int textureId, int imageWidth, int imageHeight, int textureWidth,
			int textureHeight) {
		this.textureId = textureId;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
	}

	public void bind() {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Image width in texture coordinates, 1 when the image fills the texture.
	 */
	public float getWidth() {
		return (float) imageWidth / textureWidth;
	}

	public float getHeight() {
		return (float) imageHeight / textureHeight;
	}

	/**
	 * Sprites sharing this texture each call delete; GL ignores a name that is already free. The
	 * id is kept: after a graphics reset the textures are loaded again in the same order, so a
	 * sprite a mode still holds binds its reloaded image under the same id.
	 */
	public void delete() {
		GL11.glDeleteTextures(textureId);
	}
}
