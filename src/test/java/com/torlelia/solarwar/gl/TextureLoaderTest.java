package com.torlelia.solarwar.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Needs an X display with GLX (run under xvfb-run). The test PNG is 40x20: a red top-left pixel,
 * a blue bottom-right pixel, half-transparent green elsewhere.
 */
public class TextureLoaderTest {

    private static final String PNG = "resource/textures/test/texture-40x20.png";

    @BeforeClass
    public static void openDisplay() throws LWJGLException {
        Display.setDisplayMode(new DisplayMode(64, 64));
        Display.create();
    }

    @AfterClass
    public static void closeDisplay() {
        Display.destroy();
    }

    /** RGBA bytes of one texel of the bound 64x32 texture. */
    private static int texel(ByteBuffer pixels, int x, int y) {
        return pixels.getInt((y * 64 + x) * 4);
    }

    @Test
    public void pngIsUploadedTopRowFirstAndPaddedToPowerOfTwo() throws IOException {
        TextureLoader loader = new TextureLoader();
        Texture texture = loader.getTexture(PNG);
        assertSame(texture, loader.getTexture(PNG));
        assertEquals(40, texture.getImageWidth());
        assertEquals(20, texture.getImageHeight());
        assertEquals(40f / 64, texture.getWidth(), 0f);
        assertEquals(20f / 32, texture.getHeight(), 0f);

        texture.bind();
        ByteBuffer pixels = BufferUtils.createByteBuffer(64 * 32 * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        pixels.order(ByteOrder.BIG_ENDIAN);
        assertEquals(0xff0000ff, texel(pixels, 0, 0));
        assertEquals(0x0000ffff, texel(pixels, 39, 19));
        assertEquals(0x00ff0080, texel(pixels, 1, 0));
        // Padding right of and below the image is transparent.
        assertEquals(0, texel(pixels, 40, 0));
        assertEquals(0, texel(pixels, 0, 20));

        // Sprites sharing the texture each delete it.
        texture.delete();
        texture.delete();
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }

    @Test
    public void missingPngThrowsIOException() {
        try {
            new TextureLoader().getTexture("resource/textures/test/missing.png");
            fail("missing texture loaded");
        } catch (IOException expected) {
        }
    }
}
