package com.torlelia.solarwar.gl;

import com.torlelia.solarwar.ResourceLoader;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Loads PNG resources into GL textures, once per ref; sprites of the same file share the texture.
 * Needs a current GL context. Images are padded with transparent pixels to power-of-two sizes.
 */
public class TextureLoader {
	static final Logger log = Logger.getLogger(TextureLoader.class.getName());

	private final Map<String, Texture> table = new HashMap<String, Texture>();

	public Texture getTexture(String ref) throws IOException {
		Texture tex = table.get(ref);
		if (tex == null) {
			tex = loadTexture(ref);
			table.put(ref, tex);
		}
		return tex;
	}

	private Texture loadTexture(String ref) throws IOException {
		log.debug("Loading texture: \"" + ref + "\"");
		InputStream is = ResourceLoader.getResourceAsStream(ref);
		if (is == null) {
			throw new IOException("Unable to find texture: " + ref);
		}
		try {
			PNGDecoder decoder = new PNGDecoder(is);
			int imageWidth = decoder.getWidth();
			int imageHeight = decoder.getHeight();
			int texWidth = nextPowerOfTwo(imageWidth);
			int texHeight = nextPowerOfTwo(imageHeight);
			// Zero-filled, so the padding right of and below the image stays transparent. Rows are
			// top first, which puts the image's top at texture coordinate 0 as Sprite draws it.
			ByteBuffer bb = BufferUtils.createByteBuffer(texWidth * texHeight * 4);
			decoder.decode(bb, texWidth * 4, PNGDecoder.Format.RGBA);
			bb.clear();

			int id = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, texWidth, texHeight, 0,
					GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bb);
			return new Texture(id, imageWidth, imageHeight, texWidth, texHeight);
		} finally {
			is.close();
		}
	}

	private static int nextPowerOfTwo(int n) {
		int pot = 1;
		while (pot < n) {
			pot *= 2;
		}
		return pot;
	}
}
