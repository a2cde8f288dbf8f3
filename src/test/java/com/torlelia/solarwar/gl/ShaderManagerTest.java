/*
 * Checks that Game.loadResources(9) builds a GL program for every shader name in UNIFORMS and that
 * each listed uniform survives linking. It also checks that a shader that fails to load throws an
 * error naming it and its stage, and leaves nothing registered under that name. The display and
 * theme are opened once before the tests, and the shader registry is reset before the display is
 * destroyed afterwards. UNIFORMS is a LinkedHashMap, so programs are checked in insertion order
 * and the first missing program or uniform reported is always the same.
 */
package com.torlelia.solarwar.gl;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelia.solarwar.Game;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.Display;

/**
 * Needs an X display with GLX (run under xvfb-run).
 */
public class ShaderManagerTest {

    /** Every program load step 9 loads, with the uniforms the drawing code sets on it. */
    private static final Map<String, String[]> UNIFORMS = new LinkedHashMap<String, String[]>();

    static {
        // The glow, ring and cone arrays are shared by programs that take exactly the same
        // uniforms; hardglow takes the glow names plus texColorImpact, so it is spelled out in
        // full.
        String[] glow = { "swPixelSize", "swVertexPixelSize", "glowSize", "glowR", "glowG", "glowB" };
        String[] ring = { "swVertexCenterX", "swVertexCenterY", "swRadiusWidth", "swRadiusMax", "swRadiusMin" };
        String[] cone = { "swShadowBaseX", "swShadowBaseY", "swShadowDirectionX", "swShadowDirectionY",
                "swShadowLimitAngle", "swConeBrightness" };
        UNIFORMS.put("hardglow", new String[] { "swPixelSize", "swVertexPixelSize", "glowSize", "glowR", "glowG",
                "glowB", "texColorImpact" });
        UNIFORMS.put("hardglowoutline", glow);
        UNIFORMS.put("orbit", ring);
        UNIFORMS.put("orbit-inactive", ring);
        UNIFORMS.put("spiral", new String[] { "swVertexCenterX", "swVertexCenterY", "swSpiralWidth",
                "swSpiralYMultiplier", "swSpiralAdjustAngle", "swSpiralAngleOffset", "swSpiralIncline",
                "swSpiralClipInner", "swSpiralClipOuter", "swSpiralClipAngleMin", "swSpiralClipAngleMax",
                "swSpiralGlowDistanceMin", "swSpiralGlowWidth", "swSpiralProgressDistanceMin",
                "swSpiralProgressDistanceMax", "swSpiralProgressAngleMin", "swSpiralProgressAngleMax",
                "swSpiralFadeinDistanceMin", "swSpiralFadeinDistanceMax", "swSpiralFadeinAngleMin",
                "swSpiralFadeinAngleMax" });
        UNIFORMS.put("spiral-fallbacklinear", new String[] { "swLineWidth", "swOriginX", "swOriginY", "swDestX",
                "swDestY", "swProgressMin", "swProgressMax", "swGlowMin", "swGlowWidth", "swFadeinMin",
                "swFadeinMax" });
        // Unlike the boss cones, shadowcone takes only the base and limit angle of the shadow
        // names, plus the vertex center.
        UNIFORMS.put("shadowcone", new String[] { "swVertexCenterX", "swVertexCenterY", "swShadowBaseX",
                "swShadowBaseY", "swShadowLimitAngle" });
        UNIFORMS.put("bossguncone_warning", cone);
        UNIFORMS.put("bossguncone_fire", cone);
        UNIFORMS.put("bosswakecone_fire", cone);
        UNIFORMS.put("bosswarp", new String[] { "swPixelSize", "swVertexPixelSize", "swVertexCenterX",
                "swVertexCenterY", "swRadiusMin", "swRadiusMax", "swEdgeSize", "swEdgeAlpha" });
        UNIFORMS.put("shipstatus", new String[] { "swVertexCenterX", "swVertexCenterY", "swRadiusWidth",
                "swRadiusMax", "swRadiusMin", "swRed", "swGreen", "swBlue", "swClipAngleMin", "swClipAngleMax",
                "swBaseAlpha", "swMaxAlpha" });
        UNIFORMS.put("bgshade", new String[] { "swShadeX", "swShadeY", "swShadeW", "swShadeH", "swShadeA",
                "swShadeNoise" });
        UNIFORMS.put("buttonshade", new String[] { "swShadeX", "swShadeY", "swShadeW", "swShadeH",
                "swShadeWindowW", "swShadeWindowH", "swShadeR", "swShadeG", "swShadeB", "swShadeAmin",
                "swShadeAmax" });
    }

    @BeforeClass
    public static void openDisplay() {
        // Each setup step reports success as a boolean, so a missing X or GLX display fails here
        // rather than later inside a test.
        assertTrue(Game.setupDisplay());
        // ShaderManager.load looks up theme remaps, so the theme must be loaded.
        assertTrue(Game.initTWL());
    }

    @AfterClass
    public static void closeDisplay() {
        // The registry is reset before Display.destroy, in the same order
        // GuiTestSupport.closeDisplay uses.
        ShaderManager.resetAll();
        Display.destroy();
    }

    @Test
    public void loadStepBuildsEveryProgramWithTheUniformsTheGameSets() {
        Game.loadResources(9);
        for (Map.Entry<String, String[]> e : UNIFORMS.entrySet()) {
            // A name that was never loaded gives null, and the name doubles as the assertion
            // message.
            Integer program = ShaderManager.get(e.getKey());
            assertNotNull(e.getKey(), program);
            for (String uniform : e.getValue()) {
                // An unused uniform is optimised away and the value the game sets is lost.
                assertNotEquals(e.getKey() + " ignores " + uniform, -1,
                        ARBShaderObjects.glGetUniformLocationARB(program, uniform));
            }
        }
    }

    @Test
    public void compileErrorNamesTheShaderAndStage() {
        try {
            // Reaching the next line means the load returned normally, which the test treats as a
            // failure.
            ShaderManager.load("test-broken");
            fail("broken shader loaded");
        } catch (RuntimeException e) {
            // The prefix names the shader in quotes, and the second check requires the stage, here
            // "(loading)", to appear somewhere in the message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Loading of shader 'test-broken' failed"));
            assertTrue(e.getMessage(), e.getMessage().contains("(loading)"));
        }
        // A failed load must leave no program registered under the name.
        assertNull(ShaderManager.get("test-broken"));
    }
}
