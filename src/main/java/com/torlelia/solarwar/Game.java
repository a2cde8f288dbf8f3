/*
 * Boots and runs the game: a constructor sets the US locale, loads or skips settings, optionally
 * initializes SteamConnector and creates the LWJGL display, after which execute sets up the TWL UI
 * and runs gameLoop until doRun turns false. Any Throwable there is written to a crash dump, and
 * shutdown runs in every case. Resources load in numbered steps through loadResources, which
 * relies on state left by setupDisplay (the parsed GLSL version) and by its own earlier steps (the
 * texture loader). Command-line flags from main and the applet entry set static fields that
 * initialize, setupDisplay and the loop read later.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.audio.TypedAudio;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gl.AnimationSequence;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gl.TextureLoader;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.InitMode;
import com.torlelia.solarwar.gui.TWLDebugHook;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.theme.ThemeManager;
import de.matthiasmann.twl.utils.PNGDecoder;

import java.awt.Canvas;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.PixelFormat;

/**
 * Handles Solar War application lifecycle code, such as initialization of the
 * display, loading of game resources, UI setup and the main game loop.
 * 
 * There are two entry points: one for starting as general game application
 * and one for use as an applet.
 * 
 */
public class Game {

    static Logger log = Logger.getLogger(Game.class.getName());

    /**
     * True for the main entry and set false only by launchApplet; when false, fullscreen is forced
     * off, the display is parented to the applet canvas with vsync off, and window close requests
     * are ignored by the loop.
     */
    private static boolean isApplication = true;
    /**
     * Loop condition of gameLoop; it is volatile because terminateApplet may clear it from a
     * thread other than the one running the loop, and the loop must see the change.
     */
    public static volatile boolean doRun = true;

    /**
     * Duration of the last completed frame (delta time), used for frame rate control.
     */
    public static long lastFrameDuration = 0L;

    /**
     * Begin time of most recently started frame.
     */
    private long lastFrameStart;

    /**
     * Frames counted since the last FPS sample; together with fpsDuration it yields lastFps, the
     * frame count of the most recent window of at least 1000 accumulated duration.
     */
    private long currentFpsCounter;
    private long fpsDuration;
    private long lastFps;

    /**
     * Created by initTWL from the resolved theme URL and applied to the GUI when the loop starts.
     */
    private static ThemeManager themeManager;

    /**
     * Created once by initTWL and reused on later calls, so a repeated initTWL only reloads the
     * theme.
     */
    private static ExtendedRenderer uiRenderer = null;

    /**
     * Global texture loader available for all.
     */
    private static TextureLoader textureLoader;

    /**
     * Number of registered explosion animations. Reset whenever the graphics are
     * reset.
     */
    public static int numExplosions = 0;

    /**
     * Set from command-line flags in main before the Game is constructed, so initialize sees them.
     */
    private static boolean enterSafeMode = false;
    private static boolean enterResetSettings = false;

    /**
     * Flags that suppress the GLSL version dialog in loadResources step 9 and the vendor warning
     * dialog in setupDisplay.
     */
    private static boolean skipGLSLCheck = false;
    private static boolean skipIntelCheck = false;

    /**
     * Last theme URL chosen by initTWL, which may be the fallback default theme's URL.
     */
    private static URL themeURL = null;
    /**
     * Filled by setupDisplay from the driver; glslVersion holds only the text before the first
     * space and may be null if the driver query fails.
     */
    private static String glslVersion = null;
    private static String glVendor = null;

    /**
     * World most recently passed to setLastActiveWorld; tryCrashSave writes it as the crash
     * autosave when it is not null.
     */
    private static World lastActiveWorld = null;

    /**
     * Application-mode constructor; it throws if initialize reports failure, so execute never runs
     * without a display.
     */
    private Game() {
        Locale.setDefault(Locale.US);
        if (!initialize())
            throw new RuntimeException("Initialization failed.");
    }

    /**
     * Applet-mode constructor; the canvas is stored in SystemSettings before initialize because
     * setupDisplay reads it back to parent the display when isApplication is false.
     */
    private Game(Canvas canvas) {
        Locale.setDefault(Locale.US);
        SystemSettings.getInstance().setAppletCanvas(canvas);
        if (!initialize())
            throw new RuntimeException("Initialization failed.");
    }

    /**
     * Registers an explosion animation so it can be used.
     * 
     * The source image must be a 4x4 grid of 64x64 frames.
     */
    private static void registerExplosion(String fileName) {
        // The prefix includes numExplosions, so each call gets its own names; the first call
        // yields explode_0_0 to explode_0_15.
        String baseName = "explode_" + String.valueOf(numExplosions) + "_";
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // Row-major frame index and pixel offsets: for x=2, y=1 the frame is number 6, cut
                // from (128, 64) with size 64x64.
                int num = y * 4 + x;
                int xPos = x * 64;
                int yPos = y * 64;
                SpriteRegistry.register(baseName + String.valueOf(num),
                        new Sprite(textureLoader, fileName, xPos, yPos, 64, 64, 1f));
            }
        }

        // Both animations reuse the same 16 registered sprites in order; only the per-frame value
        // differs, 60 here versus 12 below, so the ship variant totals 960 and the missile variant
        // 192, five times shorter.
        AnimationSequence explode = new AnimationSequence();
        for (int i = 0; i < 16; i++) {
            explode.addFrame(SpriteRegistry.get(baseName + String.valueOf(i)), 60L);
        }
        // Registered as shipExplode_<n>; valid n run from 0 to numExplosions - 1 once this call
        // finishes.
        SpriteRegistry.registerAnimation("shipExplode_" + String.valueOf(numExplosions),
                explode);

        explode = new AnimationSequence();
        for (int i = 0; i < 16; i++) {
            explode.addFrame(SpriteRegistry.get(baseName + String.valueOf(i)), 12L);
        }
        SpriteRegistry.registerAnimation("missileExplode_" + String.valueOf(numExplosions),
                explode);
        // Incremented last so every name above used the current index; after the six calls in step
        // 11 it is 6.
        numExplosions++;
    }

    /**
     * Loads settings, sets up Steamworks if enabled and creates the display.
     */
    public boolean initialize() {
        log.debug("debug logging test");
        log.info("Version info: " + SystemSettings.getConsoleVersionInfoText());

        // With -safe, safe mode is set on the settings before they are loaded and before the
        // display is created.
        if (enterSafeMode)
            SystemSettings.getInstance().setSafeMode(true);

        // With -resetsettings, stored settings are not loaded, and the in-memory values are
        // written back by persistSettings below once the display comes up.
        if (!enterResetSettings)
            SystemSettings.getInstance().loadSettings();

        // Must come after loadSettings() as we need to know if Steam is
        // enabled or not first of all.
        if (SystemSettings.isSteamworks()) {
            log.info("Setting up Steamworks...");
            SteamConnector.getInstance().init();
        }

        log.info("Setting up display");
        // setupDisplay catches its own exceptions and reports failure as false, which makes the
        // calling constructor throw.
        boolean result = setupDisplay();

        if (result) {
            // Successfully booted; make sure this gets persisted so any
            // changed options (like bpp) won't cause issues for the player.
            SystemSettings.getInstance().persistSettings();
            return true;
        }
        return false;
    }

    /**
     * Blocks on an error dialog; foundLine is either None or GLSL followed by the parsed version
     * string.
     */
    private static void glslFailDialog(String foundLine) {
        String title = "Graphics adapter too old";
        String message = "Your graphics card does not support the required OpenGL shader "
                + "version.\n" + "Required: GLSL 1.2 (part of OpenGL 2.1)\n" + "Found: "
                + foundLine + "\n" + "The game will try to load but may crash during startup.";

        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Modal dialog with no parent window; error selects the error icon and title, otherwise a
     * warning is shown.
     */
    public static void showSystemDialog(boolean error, String message) {
        int type = JOptionPane.WARNING_MESSAGE;
        String title = "Warning";
        if (error) {
            type = JOptionPane.ERROR_MESSAGE;
            title = "Error";
        }
        JOptionPane.showMessageDialog(null, message, title, type);
    }

    /**
     * Performs one numbered load step; valid steps are 0 through getLoadSteps() - 1 and anything
     * else throws. Later steps depend on earlier ones: step 10 creates the texture loader that
     * steps 11 to 25 pass to every Sprite, and step 9 reads the GLSL version captured by
     * setupDisplay.
     */
    public static void loadResources(int step) {

        switch (step) {
        // LOAD DEFINITION FILES
        case 0:
            // Steps 0 to 7 each call DefinitionLoader.load with the step number as its argument.
            log.info("Loading game definition files");
            DefinitionLoader.getInstance().load(0);
            break;
        case 1:
            DefinitionLoader.getInstance().load(1);
            break;
        case 2:
            DefinitionLoader.getInstance().load(2);
            break;
        case 3:
            DefinitionLoader.getInstance().load(3);
            break;
        case 4:
            DefinitionLoader.getInstance().load(4);
            break;
        case 5:
            DefinitionLoader.getInstance().load(5);
            break;
        case 6:
            DefinitionLoader.getInstance().load(6);
            break;
        case 7:
            DefinitionLoader.getInstance().load(7);
            break;

        case 8:
            log.info("Loading name lists");
            // The returned instance is discarded; the call is made only for what getInstance does
            // when first used.
            NameGenerator.getInstance();
            break;

        case 9:
            log.info("Loading shaders");
            // A null version shows the dialog and then stops loading with an exception, while a
            // version below 1.2 shows the dialog and loading continues.
            if (!skipGLSLCheck) {
                if (glslVersion == null) {
                    glslFailDialog("None");
                    throw new RuntimeException(
                            "Graphics adapter does not support any GLSL version.");
                } else {
                    try {
                        // Numeric comparison of the trimmed driver string: 1.10 parses to 1.1,
                        // below 1.2, so the dialog appears and loading goes on; 4.60 passes
                        // silently.
                        double required = 1.20;
                        double available = Double.valueOf(glslVersion);
                        if (available < required) {
                            glslFailDialog("GLSL " + glslVersion);
                        }
                    } catch (NumberFormatException e) {
                        String msg = "GLSL version is not a number: " + glslVersion;
                        log.warn(msg);
                        Game.showSystemDialog(false, msg);
                    }
                }
            }

            // Shaders are loaded by name whatever the outcome of the version check.
            ShaderManager.load("hardglow");
            ShaderManager.load("hardglowoutline");

            ShaderManager.load("orbit");
            ShaderManager.load("orbit-inactive");
            ShaderManager.load("spiral");
            ShaderManager.load("spiral-fallbacklinear");

            ShaderManager.load("shadowcone");

            ShaderManager.load("bossguncone_warning");
            ShaderManager.load("bossguncone_fire");
            ShaderManager.load("bosswakecone_fire");
            ShaderManager.load("bosswarp");

            ShaderManager.load("shipstatus");

            ShaderManager.load("bgshade");
            ShaderManager.load("buttonshade");

            break;
        case 10:
            log.info("Loading textures");
            // Replaces any previous loader; every Sprite created in steps 11 to 25 uses this
            // instance, so this step must come before them.
            textureLoader = new TextureLoader();
            break;

        case 11:
            // The six sheets are registered in this order and get explosion indices 0 to 5.
            registerExplosion("resource/textures/explosions/explode_5.png");
            registerExplosion("resource/textures/explosions/explode_6.png");
            registerExplosion("resource/textures/explosions/explode_8.png");
            registerExplosion("resource/textures/explosions/explode_9.png");
            registerExplosion("resource/textures/explosions/explode_15.png");
            registerExplosion("resource/textures/explosions/explode_17.png");
            break;

        case 12:
            SpriteRegistry.register("tacunit_F",
                    new Sprite(textureLoader, "resource/textures/units/set2/f.png"));
            SpriteRegistry.register("tacunit_K",
                    new Sprite(textureLoader, "resource/textures/units/set2/k2.png"));

            // tacunit_A and tacunit_B reuse the image files of tacunit_F and tacunit_K under
            // separate names.
            SpriteRegistry.register("tacunit_A",
                    new Sprite(textureLoader, "resource/textures/units/set2/f.png"));
            SpriteRegistry.register("tacunit_B",
                    new Sprite(textureLoader, "resource/textures/units/set2/k2.png"));

            SpriteRegistry.register("tacunit_FF",
                    new Sprite(textureLoader, "resource/textures/units/set2/ff.png"));
            SpriteRegistry.register("tacunit_DD",
                    new Sprite(textureLoader, "resource/textures/units/set2/dd.png"));
            break;

        case 13:
            SpriteRegistry.register("tacunit_CL",
                    new Sprite(textureLoader, "resource/textures/units/set2/cl.png"));
            SpriteRegistry.register("tacunit_CA",
                    new Sprite(textureLoader, "resource/textures/units/set2/ca.png"));

            SpriteRegistry.register("tacunit_BC",
                    new Sprite(textureLoader, "resource/textures/units/set2/bc.png"));
            SpriteRegistry.register("tacunit_BB",
                    new Sprite(textureLoader, "resource/textures/units/set2/bb.png"));
            SpriteRegistry.register("tacunit_MS",
                    new Sprite(textureLoader, "resource/textures/units/set2/ms.png"));
            SpriteRegistry.register("starbase",
                    new Sprite(textureLoader, "resource/textures/units/set2/starbase.png"));
            SpriteRegistry.register("missile1",
                    new Sprite(textureLoader, "resource/textures/units/set2/missile.png"));
            break;

        case 14:
            SpriteRegistry.register("selectFrame",
                    new Sprite(textureLoader, "resource/textures/selectframe.png"));

            SpriteRegistry.register("selectArrow",
                    new Sprite(textureLoader, "resource/textures/selectarrow.png"));
            SpriteRegistry.register("starbg1",
                    new Sprite(textureLoader, "resource/textures/starfield275o.png"));
            SpriteRegistry.register("starbg2",
                    new Sprite(textureLoader, "resource/textures/starfield325.png"));
            SpriteRegistry.register("starbg3",
                    new Sprite(textureLoader, "resource/textures/starfield425.png"));

            break;

        case 15:
            SpriteRegistry.register("closebutton",
                    new Sprite(textureLoader, "resource/textures/closebutton.png"));

            SpriteRegistry.register("closebutton-green",
                    new Sprite(textureLoader, "resource/textures/closebutton-green.png"));
            SpriteRegistry.register("beam3_8",
                    new Sprite(textureLoader, "resource/textures/beam3_8_tr.png", 3.2f));
            SpriteRegistry.register("beam3_16",
                    new Sprite(textureLoader, "resource/textures/beam3_16_tr.png", 3.2f));
            SpriteRegistry.register("beam3_24",
                    new Sprite(textureLoader, "resource/textures/beam3_24_tr.png", 3.2f));
            SpriteRegistry.register("radiobeam",
                    new Sprite(textureLoader, "resource/textures/radiobeam.png", 3.2f));
            break;

        case 16:
            SpriteRegistry.register("loc_dummy",
                    new Sprite(textureLoader, "resource/textures/locations/genericworld256.png"));
            SpriteRegistry.register("loc_sun",
                    new Sprite(textureLoader, "resource/textures/locations/sunbright256.png"));
            SpriteRegistry.register("loc_mercury",
                    new Sprite(textureLoader, "resource/textures/locations/mercury256.png"));
            SpriteRegistry.register("loc_venus",
                    new Sprite(textureLoader, "resource/textures/locations/venus256.png"));
            SpriteRegistry.register("loc_earth",
                    new Sprite(textureLoader, "resource/textures/locations/earth256.png"));
            break;

        case 17:
            SpriteRegistry.register("loc_moon",
                    new Sprite(textureLoader, "resource/textures/locations/moon256.png"));
            SpriteRegistry.register("loc_mars",
                    new Sprite(textureLoader, "resource/textures/locations/mars256.png"));
            SpriteRegistry.register("loc_jupiter",
                    new Sprite(textureLoader, "resource/textures/locations/jupiter256.png"));
            SpriteRegistry.register("loc_saturn",
                    new Sprite(textureLoader, "resource/textures/locations/saturn256.png"));
            SpriteRegistry.register("loc_uranus",
                    new Sprite(textureLoader, "resource/textures/locations/uranus256.png"));
            SpriteRegistry.register("loc_neptune",
                    new Sprite(textureLoader, "resource/textures/locations/neptune256.png"));
            SpriteRegistry.register("loc_pluto",
                    new Sprite(textureLoader, "resource/textures/locations/pluto256.png"));
            break;

        case 18:
            SpriteRegistry.register("loc_haumea",
                    new Sprite(textureLoader, "resource/textures/locations/haumea256.png"));
            SpriteRegistry.register("loc_quaoar",
                    new Sprite(textureLoader, "resource/textures/locations/quaoar256.png"));
            SpriteRegistry.register("loc_makemake",
                    new Sprite(textureLoader, "resource/textures/locations/makemake256.png"));
            SpriteRegistry.register("loc_sedna",
                    new Sprite(textureLoader, "resource/textures/locations/sedna256.png"));
            SpriteRegistry.register("loc_eris",
                    new Sprite(textureLoader, "resource/textures/locations/eris256.png"));
            break;

        case 19:
            SpriteRegistry.register("unit_FF",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_ff.png"));
            SpriteRegistry.register("unit_DD",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_dd.png"));
            SpriteRegistry.register("unit_CL",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_cl.png"));
            SpriteRegistry.register("unit_CA",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_ca.png"));
            SpriteRegistry.register("unit_BC",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_bc.png"));
            SpriteRegistry.register("unit_BB",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_bb.png"));
            SpriteRegistry.register("planet_full",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_planet.png"));
            SpriteRegistry.register("planet_empty",
                    new Sprite(textureLoader, "resource/textures/units_mini/unit_planet2.png"));
            SpriteRegistry.register("insupply", new Sprite(textureLoader,
                    "resource/textures/units_mini/unit_insupply.png"));
            SpriteRegistry.register("sensorrange", new Sprite(textureLoader,
                    "resource/textures/units_mini/unit_sensorrange.png"));
            SpriteRegistry.register("tacstatebar_ai", new Sprite(textureLoader,
                    "resource/textures/tacstatebar/tacstatebar_ai.png"));
            SpriteRegistry.register("tacstatebar_attack", new Sprite(textureLoader,
                    "resource/textures/tacstatebar/tacstatebar_attack.png"));
            SpriteRegistry.register("tacstatebar_shield", new Sprite(textureLoader,
                    "resource/textures/tacstatebar/tacstatebar_shield.png"));

            break;

        case 20:
            SpriteRegistry.register("res_hammer",
                    new Sprite(textureLoader, "resource/textures/resources/hammer.png"));
            SpriteRegistry.register("res_TITANIUM",
                    new Sprite(textureLoader, "resource/textures/resources/titanium.png"));
            SpriteRegistry.register("res_URANIUM",
                    new Sprite(textureLoader, "resource/textures/resources/uranium.png"));

            SpriteRegistry.register("res_E114",
                    new Sprite(textureLoader, "resource/textures/resources/e114.png"));
            SpriteRegistry.register("res_E115",
                    new Sprite(textureLoader, "resource/textures/resources/e115.png"));
            SpriteRegistry.register("res_E118",
                    new Sprite(textureLoader, "resource/textures/resources/e118.png"));
            SpriteRegistry.register("res_NEUTRONIUM",
                    new Sprite(textureLoader, "resource/textures/resources/neutronium.png"));
            SpriteRegistry.register("res_TESSERACTITE",
                    new Sprite(textureLoader, "resource/textures/resources/tesseractite.png"));

            SpriteRegistry.register("res_HYDROGEN",
                    new Sprite(textureLoader, "resource/textures/resources/hydrogen.png"));
            SpriteRegistry.register("res_OXYGEN",
                    new Sprite(textureLoader, "resource/textures/resources/oxygen.png"));
            break;

        case 21:
            SpriteRegistry.register("rank_01",
                    new Sprite(textureLoader, "resource/textures/ranks/01ensign.png"));
            SpriteRegistry.register("rank_02",
                    new Sprite(textureLoader, "resource/textures/ranks/02sublieutenant.png"));
            SpriteRegistry.register("rank_03",
                    new Sprite(textureLoader, "resource/textures/ranks/03lieutenant.png"));
            SpriteRegistry.register("rank_04",
                    new Sprite(textureLoader, "resource/textures/ranks/04ltcommander.png"));
            SpriteRegistry.register("rank_05",
                    new Sprite(textureLoader, "resource/textures/ranks/05commander.png"));
            break;

        case 22:
            SpriteRegistry.register("rank_06",
                    new Sprite(textureLoader, "resource/textures/ranks/06captain.png"));
            SpriteRegistry.register("rank_07",
                    new Sprite(textureLoader, "resource/textures/ranks/07commodore.png"));
            SpriteRegistry.register("rank_08",
                    new Sprite(textureLoader, "resource/textures/ranks/08rearadmiral.png"));
            SpriteRegistry.register("rank_09",
                    new Sprite(textureLoader, "resource/textures/ranks/09viceadmiral.png"));
            SpriteRegistry.register("rank_10",
                    new Sprite(textureLoader, "resource/textures/ranks/10admiral.png"));
            SpriteRegistry.register("rank_11",
                    new Sprite(textureLoader, "resource/textures/ranks/11fleetadmiral.png"));
            break;

        case 23:
            SpriteRegistry.register("rankbg_default",
                    new Sprite(textureLoader, "resource/textures/ranks/bg0.png"));
            SpriteRegistry.register("rankbg_unique",
                    new Sprite(textureLoader, "resource/textures/ranks/bg1.png"));
            SpriteRegistry.register("rankbg_signature",
                    new Sprite(textureLoader, "resource/textures/ranks/bg2.png"));
            SpriteRegistry.register("rankbg_rare",
                    new Sprite(textureLoader, "resource/textures/ranks/bg3.png"));
            break;

        case 24:
            SpriteRegistry.register("testx",
                    new Sprite(textureLoader, "resource/textures/testx.png"));

            SpriteRegistry.register("char_blank",
                    new Sprite(textureLoader, "resource/textures/char_blank.png"));
            SpriteRegistry.register("char_unknown",
                    new Sprite(textureLoader, "resource/textures/char_unknown.png"));

            SpriteRegistry.register("mouse_lmb",
                    new Sprite(textureLoader, "resource/textures/tutorial/mouse-lmb.png"));
            SpriteRegistry.register("mouse_rmb",
                    new Sprite(textureLoader, "resource/textures/tutorial/mouse-rmb.png"));
            SpriteRegistry.register("mouse_wheel",
                    new Sprite(textureLoader, "resource/textures/tutorial/mouse-wheel.png"));
            SpriteRegistry.register("key_enter",
                    new Sprite(textureLoader, "resource/textures/tutorial/key-enter.png"));
            SpriteRegistry.register("key_shift",
                    new Sprite(textureLoader, "resource/textures/tutorial/key-shift.png"));
            SpriteRegistry.register("key_shiftenter",
                    new Sprite(textureLoader, "resource/textures/tutorial/key-shiftenter.png"));
            SpriteRegistry.register("key_ctrl",
                    new Sprite(textureLoader, "resource/textures/tutorial/key-ctrl.png"));
            SpriteRegistry.register("mapicon_legend", new Sprite(textureLoader,
                    "resource/textures/tutorial/mapicon-legend.png"));
            break;

        case 25:
            SpriteRegistry.register("title_earthglobe",
                    new Sprite(textureLoader, "resource/textures/title/earthglobe.png"));
            SpriteRegistry.register("title_logo",
                    new Sprite(textureLoader, "resource/textures/title/titlename.png"));
            break;

        case 26:
            log.info("Loading audio data");
            // init runs before the load calls below; each load returns an object whose gain is set
            // right away.
            SoundManager.init();

            SoundManager
                    .load("buttonclick_down", TypedAudio.AudioType.UI,
                            "resource/audio/buttonclick_down.wav")
                    .setGain(0.75f);
            SoundManager
                    .load("buttonclick_up", TypedAudio.AudioType.UI,
                            "resource/audio/buttonclick_up.wav")
                    .setGain(0.275f);
            SoundManager.load("shipselect", TypedAudio.AudioType.UI,
                    "resource/audio/activateclick.wav").setGain(0.75f);
            // shipselect, mapselect and popupopen share one audio file under separate names, the
            // last at a lower gain.
            SoundManager.load("mapselect", TypedAudio.AudioType.UI,
                    "resource/audio/activateclick.wav").setGain(0.75f);
            SoundManager.load("popupopen", TypedAudio.AudioType.UI,
                    "resource/audio/activateclick.wav").setGain(0.40f);
            SoundManager.load("error", TypedAudio.AudioType.UI, "resource/audio/error.wav")
                    .setGain(0.33f);

            SoundManager.load("laser1", TypedAudio.AudioType.BATTLE, "resource/audio/laser1.wav")
                    .setGain(0.80f);
            SoundManager.load("laser2", TypedAudio.AudioType.BATTLE, "resource/audio/laser2.wav")
                    .setGain(0.65f);
            SoundManager.load("pewgun", TypedAudio.AudioType.BATTLE, "resource/audio/pewgun.wav")
                    .setGain(0.80f);
            SoundManager.load("biglaser", TypedAudio.AudioType.BATTLE, "resource/audio/biglaser.wav")
                    .setGain(0.90f);
            // Both explosion gains exceed 1.0, unlike every other sound loaded here.
            SoundManager.load("explosion1", TypedAudio.AudioType.BATTLE,
                    "resource/audio/explosion1.wav").setGain(1.30f);
            SoundManager.load("explosion2", TypedAudio.AudioType.BATTLE,
                    "resource/audio/explosion2.wav").setGain(2.30f);
            break;

        default:
            // Rejects steps outside 0 to 26; getLoadSteps must stay equal to the number of cases.
            throw new RuntimeException("Invalid load step: " + step);
        }
    }

    /**
     * Count of cases in loadResources, 0 through 26; change it together with the switch.
     */
    public static int getLoadSteps() {
        return 27;
    }

    /**
     * Called from the finally block of execute, so it runs after a normal exit, a failed UI setup
     * or a crash.
     */
    private void shutdown() {
        SoundManager.destroy();
        Util.shutdown();
    }

    /**
     * Decodes a PNG resource into a direct RGBA buffer of width*height*4 bytes, e.g. 1024 for a
     * 16x16 icon, with a row stride of width*4; flip sets the limit to the written size and the
     * position to zero. The stream is closed even if decoding throws, and the IOException goes to
     * the caller.
     */
    private static ByteBuffer loadIcon(String resourceName) throws IOException {
        InputStream is = ResourceLoader.getResourceAsStream(resourceName);
        try {
            PNGDecoder decoder = new PNGDecoder(is);
            ByteBuffer bb = ByteBuffer.allocateDirect(decoder.getWidth() * decoder.getHeight()
                    * 4);
            decoder.decode(bb, decoder.getWidth() * 4, PNGDecoder.Format.RGBA);
            bb.flip();
            return bb;
        } finally {
            is.close();
        }
    }

    /**
     * Creates the LWJGL display from the current settings, or recreates it if one exists, then
     * records the GLSL version and vendor strings and sets up a 2D orthographic projection. Any
     * exception during creation is logged and turned into false; failures reading the driver
     * strings are logged on their own and do not fail setup.
     */
    public static boolean setupDisplay() {
        try {
            if (Display.isCreated()) {
                // Graphics reset, reload all OpenGL textures!
                // Things to clear; sprite registry should ONLY contain
                // graphics resources
                // that need reloading!
                numExplosions = 0;
                // numExplosions was reset just above, so the next registerExplosion calls restart
                // at index 0 alongside the cleared registries.
                SpriteRegistry.resetAll();
                ShaderManager.resetAll();
                // Destroyed after the resets, so a fresh display and GL context are created below.
                Display.destroy();
            }

            int width = SystemSettings.getInstance().getScreenWidth();
            int height = SystemSettings.getInstance().getScreenHeight();
            int refresh = SystemSettings.getInstance().getScreenRefresh();
            int bpp = SystemSettings.getInstance().getBpp();
            // Applet mode never goes fullscreen, whatever the setting says.
            boolean fullscreen = SystemSettings.getInstance().getFullscreen() && isApplication;
            if (isApplication) {
                // Normal application
                DisplayMode[] dm = org.lwjgl.util.Display.getAvailableDisplayModes(width, height,
                        -1, -1, -1, -1, refresh, refresh);

                // If not using fullscreen, don't let LWJGL interfere with
                // our set resolution.
                if (!fullscreen) {
                    dm = new DisplayMode[] { new DisplayMode(width, height) };
                }
                // The strings give LWJGL's selector the preferred width, height, frequency and
                // bits per pixel to choose among the modes in dm.
                org.lwjgl.util.Display.setDisplayMode(dm, new String[] { "width=" + width,
                        "height=" + height, "freq=" + refresh, "bpp=" + bpp });
                Display.setFullscreen(fullscreen);
                Display.setTitle(SystemSettings.getTitlebarText());

                // A failure loading either icon is logged and the window is created without icons
                // rather than failing setup.
                try {
                    ByteBuffer icons[] = new ByteBuffer[] {
                            loadIcon("resource/textures/icon/earth16.png"),
                            loadIcon("resource/textures/icon/earth32.png") };
                    Display.setIcon(icons);
                } catch (IOException ioe) {
                    log.error("Loading application icons failed.", ioe);
                }
                Display.setVSyncEnabled(SystemSettings.getInstance().getVSync());
                int fsaa = SystemSettings.getInstance().getAA();
                // With antialiasing above zero, a pixel format requesting that many samples, 8
                // depth bits and sRGB is used and multisampling is enabled once the context
                // exists; zero uses the default format.
                if (fsaa > 0) {
                    PixelFormat pf = new PixelFormat().withDepthBits(8).withSamples(fsaa)
                            .withSRGB(true);
                    Display.create(pf);
                    GL11.glEnable(GL13.GL_MULTISAMPLE);
                } else {
                    Display.create();
                }
            } else {
                // Applet mode embeds the display in the canvas stored by the applet constructor,
                // with vsync always off.
                Display.setParent(SystemSettings.getInstance().getAppletCanvas());
                Display.setVSyncEnabled(false);
                Display.create();
            }

            // get GLSL version
            try {
                glslVersion = GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION);
                log.info("OpenGL shading language version string from driver: " + glslVersion);
                // Keeps only the text before the first space, e.g. 4.60 followed by a build tag
                // becomes 4.60, so loadResources can parse it as a number.
                if (glslVersion.contains(" ")) {
                    int idx = glslVersion.indexOf(' ');
                    glslVersion = glslVersion.substring(0, idx);
                }
                log.info("Parsed OpenGL shading language version: " + glslVersion);
            } catch (Exception e) {
                log.error("Unable to retrieve shader version string from driver.", e);
            }

            // get GL_VENDOR
            try {
                glVendor = GL11.glGetString(GL11.GL_VENDOR);
                log.info("OpenGL vendor string from driver: " + glVendor);
                // The warning dialog appears only when the vendor string contains that text and
                // the skip flag was not given; it is a warning and setup continues.
                if (!skipIntelCheck && glVendor.contains("Intel")) {
                    log.warn("Intel graphics detected, warn");
                    showSystemDialog(
                            false,
                            "Intel graphics chip detected. This is not supported for this game "
                                    + "and may crash during startup.\n\n"
                                    + "If you are running a laptop with a dual GPU setup, try right-clicking "
                                    + "Solar War and selecting 'Run with -> Nvidia GPU'\n"
                                    + "or configuring this in the Nvidia Control Panel.");
                }
            } catch (Exception e) {
                log.error("Unable to retrieve vendor string from driver.", e);
            }

            // init OpenGL
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            // With depth testing off, drawing order alone decides what ends up on top.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glOrtho(0, width, height, 0, -1, 1); // Origin upper left, etc.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();
            // The viewport covers the configured size, so one projection unit is one pixel and
            // (width, height) is the bottom-right corner.
            GL11.glViewport(0, 0, width, height);

            return true;
        } catch (Exception e) {
            log.warn("Unable to create display.", e);
            return false;
        }
    }

    /**
     * Runs UI setup and the game loop on the calling thread; any Throwable from them goes to a
     * crash dump, and shutdown runs in the finally block even after the early return on UI
     * failure.
     */
    public void execute() {
        // Daemon thread that sleeps in an endless loop and resumes sleeping after any interrupt;
        // being a daemon, it does not keep the JVM alive.
        Thread timerFixThread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(Integer.MAX_VALUE);
                    } catch (InterruptedException ex) {
                        // swallow it
                    }
                }
            }
        };
        timerFixThread.setName("TimerFixThread");
        timerFixThread.setDaemon(true);
        timerFixThread.start();

        try {
            // A resolution below 1000 is logged as a warning with the precision message; otherwise
            // it is only logged at debug level.
            if (Timer.getResolution() < 1000L) {
                log.warn("System timer resolution is: " + Timer.getResolution());
                log.warn("System timer has worse than millisecond precision; "
                        + "game output quality may be affected!");
            } else {
                log.debug("System timer resolution is: " + Timer.getResolution());
            }

            // make sure we always have delta info for frame 1
            lastFrameStart = Timer.add(Timer.getTime(), -100);

            // FPS counters start empty, with lastFps at 1 until the first full sample.
            currentFpsCounter = 0L;
            fpsDuration = 0L;
            lastFps = 1;

            if (!initTWL()) {
                log.error("UI initialization failed.");
                return;
            }

            // Set again after initTWL so the time spent loading the theme is not counted into the
            // first frame, again backdated by 100 so frame one has a nonzero delta.
            lastFrameStart = Timer.add(Timer.getTime(), -100);

            gameLoop();
        } catch (Throwable e) {
            writeCrashDump(e);
        } finally {
            shutdown();
        }
    }

    /**
     * Writes the stack trace as UTF-8 to crashdump-<timestamp>.txt in the base path, deleting an
     * existing file of that name first. If that deletion fails it returns at once and no crash
     * save is tried; if writing fails, both errors are logged and the crash save is still
     * attempted.
     */
    private void writeCrashDump(Throwable e) {
        String dumptime = Util.filenameTimestampDateFormat.format(new Date());
        File mySave = new File(Util.getBasePath(), "crashdump-" + dumptime + ".txt");
        if (mySave.exists()) {
            boolean result = mySave.delete();
            if (!result) {
                log.error("Deleting old crash dump from same minute failed, aborting.");
                return;
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(mySave);
            OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
            PrintWriter pw = new PrintWriter(w);
            e.printStackTrace(pw);
            pw.flush();
            w.flush();
            fos.flush();
            pw.close();
            w.close();
            fos.close();
            log.error("Game crashed. Crash dump follows: ", e);
            e.printStackTrace();

        } catch (IOException ioe) {
            log.error("Saving crash dump failed.", ioe);
            log.error("Original exception was: ", e);
        }

        // This "should" not crash
        try {
            tryCrashSave();
        } catch (Exception e2) {
            log.error("Saving crash save failed.", e2);
        }
    }

    /**
     * Saves only when a world has been registered; otherwise it does nothing.
     */
    private void tryCrashSave() throws Exception {
        if (lastActiveWorld != null) {
            SaveAdapter.saveGame("crash-autosave", lastActiveWorld, false, true);
        }
    }

    /**
     * Remembers the world for crash saving; passing null turns the crash save off.
     */
    public static void setLastActiveWorld(World w) {
        lastActiveWorld = w;
    }

    /**
     * Logs total heap and used heap (total minus free), in bytes, at debug level.
     */
    public static void memDump() {
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long usedMem = totalMem - freeMem;
        StringBuilder sb = new StringBuilder();
        sb.append("Total memory: ");
        sb.append(totalMem);
        sb.append(" / Used memory: ");
        sb.append(usedMem);
        log.debug(sb.toString());
    }

    /**
     * Installs the log hook, creates the renderer once, resolves the theme file under the mod
     * prefix and builds the theme manager, then notifies Util of the reset. Returns false if the
     * renderer cannot be created, if the missing theme was already default, or if loading the
     * theme throws an IOException.
     */
    public static boolean initTWL() {
        TWLDebugHook.installLog4j();

        try {
            if (uiRenderer == null) {
                uiRenderer = new ExtendedRenderer();
            }
        } catch (LWJGLException e) {
            log.error("Unable to initialize UI", e);
            return false;
        }

        try {
            // Falls back to the default theme if the configured one is missing
            String themeName = SystemSettings.getInstance().getThemeName();
            themeURL = Game.class.getResource(SystemSettings.getModPrefixResource()
                    + "/resource/ui/themes-" + themeName + ".xml");
            if (themeURL == null) {
                log.error("Theme definitions file for " + themeName + " not found.");
                // When the missing theme is already default there is nothing left to fall back to.
                if (themeName.equals("default")) {
                    return false;
                } else {
                    log.info("Trying default theme.");
                    themeName = "default";
                    themeURL = Game.class.getResource(SystemSettings.getModPrefixResource()
                            + "/resource/ui/themes-" + themeName + ".xml");
                    if (themeURL != null) {
                        // The fallback name is stored and persisted, so the missing theme is not
                        // requested on the next start.
                        log.info("Resetting theme to default.");
                        SystemSettings.getInstance().setThemeName(themeName);
                        SystemSettings.getInstance().persistSettings();
                    } else {
                        log.error("Default theme still failed.");
                    }
                }
            }
            themeManager = ThemeManager.createThemeManager(themeURL, uiRenderer);
            Util.notifyTWLReset();
            return true;
        } catch (IOException e) {
            log.error("Unable to load theme definitions", e);
        }

        return false;
    }

    public static URL getLastThemeURL() {
        return themeURL;
    }

    /**
     * Creates the GUI with InitMode as root, then loops while doRun holds: pace the frame, update
     * the FPS sample, clear, update GUI and display, run the mode's frame logic, and switch modes
     * if one is pending.
     */
    public void gameLoop() {

        GameMode currentMode = new InitMode();
        GUI gui = new GUI(currentMode, uiRenderer);
        currentMode.modeActivated();
        gui.applyTheme(themeManager);
        gui.setTooltipDelay(SystemSettings.getInstance().getTooltipDelay());

        while (doRun) {

            // Frame rate control
            lastFrameDuration = Timer.difference(lastFrameStart, Timer.getTime());
            // Pacing: if the frame finished early, sleep the remainder and re-measure. With a
            // minimum of 16 and a frame of 10, it sleeps 6 and lastFrameDuration becomes about 16.
            if (lastFrameDuration < SystemSettings.getInstance().getMinimumFrameDuration()) {
                // Time is less than desired frame dur, sleep and update
                // last frame dur
                long requestedSleep = SystemSettings.getInstance().getMinimumFrameDuration()
                        - lastFrameDuration;
                Timer.sleep(requestedSleep);
                lastFrameDuration = Timer.difference(lastFrameStart, Timer.getTime());
            }
            // The next frame's start is taken after the sleep, so the sleep counts toward this
            // frame and not the next.
            lastFrameStart = Timer.getTime();

            // FPS sampling: with frames of 16 each, the 63rd frame brings fpsDuration to 1008, so
            // lastFps becomes 63 and both counters restart at zero.
            fpsDuration += lastFrameDuration;
            currentFpsCounter++;
            if (fpsDuration >= 1000L) {
                lastFps = currentFpsCounter;
                currentFpsCounter = 0;
                fpsDuration = 0;
            }

            // Clear the screen before the UI draws.
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

            gui.update();
            Display.update();

            currentMode.processFrame(); // update game logic and draw!
            // A mode from a loaded save takes precedence; getNewMode is asked only when no
            // save-loaded mode is pending.
            GameMode newMode = SaveAdapter.getLoadedGameMode();
            if (newMode == null) {
                newMode = currentMode.getNewMode();
            }
            if (newMode != null) {
                log.info("Switching from " + currentMode.getClass().getSimpleName() + " to "
                        + newMode.getClass().getSimpleName());
                // Switch order: the old mode closes its popups and clears UI pauses, the GUI root
                // moves to the new mode, then the old mode is deactivated before the new one is
                // activated.
                GameMode previousMode = currentMode;
                currentMode.closeAllPopups(true);
                currentMode.removeAllUIPause();
                currentMode = newMode;
                gui.setRootPane(currentMode);
                previousMode.modeDeactivated();
                currentMode.modeActivated();
            }
            // A window close ends the loop only in application mode; the applet stops through
            // terminateApplet.
            if (Display.isCloseRequested() && isApplication) {
                doRun = false;
            }
        }

        // Only with debug logging on: memory is logged before and after a garbage collection
        // request.
        if (log.isDebugEnabled()) {
            log.debug("Pre-GC");
            memDump();
            log.debug("Post-GC");
            Runtime.getRuntime().gc();
            memDump();
        }
    }

    // Static accessors for unavoidable globals

    public static ThemeManager getThemeManager() {
        // Null until initTWL has built a theme manager.
        return themeManager;
    }

    // Start different Game instances
    public static void launchApplet(Canvas canvas) {
        // Cleared before the constructor runs, because setupDisplay reads it during initialize.
        isApplication = false;
        log.info("Launching in applet mode");
        // Blocks until the loop ends and shutdown has run.
        new Game(canvas).execute();
        log.info("Shutdown complete");
    }

    public static void terminateApplet() {
        // Ends the game loop after its current frame; doRun is volatile, so the loop thread sees
        // the change.
        doRun = false;
    }

    /**
     * Parses flags case-insensitively; -mod takes the next argument as the mod directory, a
     * trailing -mod with nothing after it is ignored, and unknown arguments are skipped. The game
     * then runs on this thread, and the JVM exits with status 0 afterwards, also after a crash was
     * handled.
     */
    public static void main(String[] args) {
        boolean nextIsModDir = false;
        isApplication = true;
        log.info("Launching...");

        for (int i = 0; i < args.length; i++) {
            if (nextIsModDir) {
                nextIsModDir = false;
                SystemSettings.setModRaw(args[i]);
                log.info("Mod dir set to [" + args[i] + "]");
            } else {
                if (args[i].equalsIgnoreCase("-safe")) {
                    enterSafeMode = true;
                } else if (args[i].equalsIgnoreCase("-resetsettings")) {
                    enterResetSettings = true;
                } else if (args[i].equalsIgnoreCase("-skipglslcheck")) {
                    skipGLSLCheck = true;
                } else if (args[i].equalsIgnoreCase("-skipintelcheck")) {
                    skipIntelCheck = true;
                } else if (args[i].equalsIgnoreCase("-mod")) {
                    nextIsModDir = true;
                }
            }
        }

        new Game().execute();
        log.info("Shutdown complete, terminating.");

        // Exits explicitly once execute returns, which also stops any other non-daemon threads
        // still running.
        System.exit(0);
    }

}
