/*
 * Holds the game's process-wide configuration in one lazily created instance. It covers build
 * constants that shape version and title text, graphics settings kept as a current and a target
 * copy, UI flags, per-channel audio volume and mute, battle playback speeds and the notifier's
 * event levels. Setters for graphics change only the target copy; activateGraphicsTarget copies
 * targets into the current values, which the getters then override for safe mode or an embedded
 * canvas. loadSettings reads an XML file through Digester rules that call back into this object,
 * and persistSettings writes the same element names, so a save followed by a load round-trips.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.audio.TypedAudio.AudioType;
import com.torlelia.solarwar.event.GameEvent.Type;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.event.Notifier.Level;

import java.awt.Canvas;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * All system settings are stored by this 'singleton' class, accessed by 
 * getInstance().
 */
public class SystemSettings implements ObjectCreationFactory {

	/**
	 * Declared before the static block below, so static initialization creates it first and that
	 * block can log through it.
	 */
	final static Logger log
	= Logger.getLogger(SystemSettings.class.getName());

	/**
	 * Set by the first getInstance call; every later call returns this same object.
	 */
	private static SystemSettings singleton = null;
	
	/** Non-null if this is a webstart/applet install. */
	private Canvas appletCanvas = null;
	/**
	 * Canvas size captured in setAppletCanvas; while a canvas is set, the screen-size getters
	 * return these instead of the configured resolution.
	 */
	private int canvasWidth = 0;
	private int canvasHeight = 0;
	
	private static final String gameTitle = "Solar War";
	private static final String version = "1.14";
	/**
	 * Appended straight after the version number in several texts, so version "1.14" plus this
	 * suffix reads "1.14a".
	 */
	private static final String newsSuffix = "a";
	private static final int steamStatsVersion = 1141;
	private static final String creditsYear = "2015";
	private static final boolean globalHullNumbering = false;
	
	/** Enables additional features intended for developer use. */
	private static final boolean devEnable = false;
	
	/** Enables test features. */
	private static final boolean testEnable = false;

	/** Enables the demo specific features. */
	private static final boolean demoMode = true;
	
	/**
	 * getBuildSuffix checks demo mode before this flag and the movie flag, so with demoMode true
	 * the demo label wins.
	 */
	private static final boolean steamworks = false;
	
	private static final boolean movieMode = false;
	
	/** The earliest save version accepted in a public (non-dev) build. */
	private static final String minSaveVersionPublic = "0.29";
	
	/** The earliest save version accepted in a dev build. */
	private static final String minSaveVersionDev = "0.15";

	/** 
	 * A short string identifying the distribution platform of this 
	 * binary, read from dist.properties. Null if not set.
	 */
	private static final String distPlatform;
	
	/** The url for the news box. */
	private static final String newsURLBase
		= "http://solarwar.example/newsbox.php";

	/** Does this version allow graphics to be reloaded. */
	private static boolean enableGfxReload = true;
	
	/** Whether AI debug indicators are shown. */
	private static boolean debugAiIndicator = false;

	
	static {
		// The properties start empty, so when loading fails with an IOException the lookup below
		// still runs and distPlatform ends up null.
		Properties props = new Properties(); 
		try {
			// The resource is looked up at the classpath root. A missing file throws a
			// RuntimeException that the IOException handler does not catch, so class
			// initialization fails and the class cannot be used.
			InputStream is 
			= SystemSettings.class.getResourceAsStream("/dist.properties");
			if (is == null) {
				throw new RuntimeException("Dist properties not found.");
			} else {
				try {
					props.load(is);
				} finally {
					// Closed in finally so the stream is released even when load throws.
					is.close();
				}
			}
		} catch (IOException e) {
			// Only I/O failures are logged and tolerated here; the platform then stays unset.
			log.error("Unable to load dist properties.", e);
		}
		// Null when the key is absent, which getDistPlatformSuffix and getNewsURL treat as no
		// platform.
		distPlatform = props.getProperty("distPlatform");
	}
	
// =============================================================================

	private boolean safeMode = false;
	/**
	 * Holds the notification level for each event type; loadEventType writes into it and
	 * persistSettings reads its config map.
	 */
	private Notifier notifier;
	
// System attributes with hardcoded defaults.
// =============================================================================

	private boolean showFps = isTestEnable();
	
	/** 
	 * If true, do not prevent using game saves created with old game 
	 * versions.
	 */
	private boolean disableSaveVersionCheck = false;

// Graphics settings.
// =============================================================================
	
	private int currentWidth = 1024;
	/**
	 * Each graphics setting has a current value, returned by the getters after overrides, and a
	 * target value, changed by setters and by the settings file. The two only meet in
	 * activateGraphicsTarget.
	 */
	private int targetWidth = 1024;
	private int currentHeight = 768;
	private int targetHeight = 768;
	
	private boolean currentFullscreen = false;
	private boolean targetFullscreen = false;
	
	/**
	 * Zero is the default for refresh, bit depth and anti-aliasing, and safe mode makes their
	 * getters return zero as well.
	 */
	private int currentRefresh = 0;
	private int targetRefresh = 0;
	
	private int currentBpp = 0;
	private int targetBpp = 0;
	
	private boolean currentVsync = false;
	private boolean targetVsync = false;
	
	private int currentAA = 0;
	private int targetAA = 0;
	
// UI settings.
// =============================================================================

	private boolean showAllTransits = false;
	private boolean autoAssignBestCrew = false;
	private boolean zoomToCursor = false;
	
	/** Current UI theme. */
	private String themeName = "grimdark";
	
	private boolean detailPanelShader = true;
	private boolean detailButtonShader = true;
	
// =============================================================================

	private final HashMap<AudioType, Integer> volumes;
	/**
	 * Both maps use the null key for the master channel and one key per AudioType; the constructor
	 * fills every key, so lookups for known types never miss.
	 */
	private final HashMap<AudioType, Boolean> mutes;
	
	private boolean positionalAudio = true;
	
// =============================================================================

	private static Double numericVersion = null;
	
	/**
	 * Static so it can be set before the instance exists; null means no mod is active.
	 */
	private static String modRaw = null;
	
	/**
	 * Holds one speed per BattleSpeedType, all filled in the constructor.
	 */
	private Map<BattleSpeedType, BattleSpeedValue> moveSpeed;

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private SystemSettings() {
		notifier = new Notifier();
		
		// Every type starts at NORMAL. The AUTORESOLVE override must come after this loop, or the
		// loop would reset it.
		moveSpeed = new HashMap<BattleSpeedType, BattleSpeedValue>();
		for (BattleSpeedType speedType : BattleSpeedType.values()) {
			moveSpeed.put(speedType, BattleSpeedValue.NORMAL);
		}
		
		moveSpeed.put(BattleSpeedType.AUTORESOLVE, BattleSpeedValue.FAST);
		
		volumes = new HashMap<AudioType, Integer>();
		// The null key is the master channel; 75 is a volume on the 0 to 100 scale that
		// getFloatVolumeOrMute divides by 100.
		volumes.put(null, 75);
		mutes = new HashMap<AudioType, Boolean>();
		mutes.put(null, false);
		
		// Filling each AudioType lets getVolume, getMute and getFloatVolumeOrMute unbox the stored
		// value directly.
		for (AudioType type : AudioType.values()) {
			volumes.put(type, 75);
			mutes.put(type, false);
		}
	}
	
// Static getters for constant settings.
// =============================================================================
	
	public static String getGameTitle() {
		return gameTitle;
	}
	
	public static String getCreditsYear() {
		return creditsYear;
	}
	
	public static int getSteamStatsVersion() {
		return steamStatsVersion;
	}
	
	/**
	 * The first call parses the version text into numericVersion, so "1.14" becomes 1.14; a
	 * version that is not a decimal number would throw NumberFormatException here.
	 */
	public static String getVersion() {
		if (numericVersion == null) {
			numericVersion = Double.valueOf(version);
		}
		return version;
	}

	/**
	 * Returns the release suffix, for example "a (test)". 
	 */
	public static String getReleaseSuffix() {
		// Dev takes precedence over test, and the demo tag is added on its own; with the constants
		// as set, the result is "a (demo)".
		StringBuilder sb = new StringBuilder();
		if (newsSuffix != null) {
			sb.append(newsSuffix);
		}
		if (isDevEnable()) {
			sb.append(" (dev)");
		} else if (isTestEnable()) {
			sb.append(" (test)");
		}
		if (isDemoMode()) {
			sb.append(" (demo)");
		}
		return sb.toString();
	}
	
	/**
	 * Version plus suffix with no build tags, e.g. "1.14a" with the constants as set.
	 */
	public static String getCreditsVersion() {
		StringBuilder sb = new StringBuilder();
		sb.append(SystemSettings.getVersion());
		if (newsSuffix != null) {
			sb.append(newsSuffix);
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the same version-plus-suffix text as getCreditsVersion, for use in save comments.
	 */
	public static String getSaveCommentVersion() {
		StringBuilder sb = new StringBuilder();
		sb.append(SystemSettings.getVersion());
		if (newsSuffix != null) {
			sb.append(newsSuffix);
		}
		
		return sb.toString();
	}

	/**
	 * Returns the '- release build: xxxx" part of the version text.
	 */
	public static String getBuildSuffix() {
		// The first part picks the build kind and the second the distribution label, with demo
		// checked first. With the constants as set, the text is " - release build: demo".
		StringBuilder sb = new StringBuilder();
		
		if (isDevEnable()) {
			sb.append(" - development build");
		} else if (isTestEnable()) {
			sb.append(" - test build");
		} else {
			sb.append(" - release build: ");
		}
		
		if (isDemoMode()) {
			sb.append("demo");
		} else if (isSteamworks()) {
			sb.append("Steamworks");
		} else if (isMovieMode()) {
			sb.append("movie");
		} else {
			sb.append("GOG");
		}
		
		return sb.toString();
	}
	
	public static String getDistPlatformSuffix() {
		// Empty when dist.properties gave no platform; otherwise a platform "x" yields " [x]".
		if (distPlatform == null) {
			return "";
		}
		
		return " [" + distPlatform + "]";
	}
	
	/**
	 * Returns the minimum save version accepted by this version; 
	 * e.g. "0.11".
	 */
	public static String getMinimumSaveVersion() {
		// Dev builds accept older saves than public builds.
		if (isDevEnable()) {
			return minSaveVersionDev;
		} else {
			return minSaveVersionPublic;
		}
	}
	
	/** 
	 * Returns the maximum version (i.e. current version) save accepted by
	 * this version; e.g. "0.11".
	 */
	public static String getMaximumSaveVersion() {
		// The upper bound is the plain version, without the release suffix.
		return version;
	}
	
	/**
	 * Empty when no mod is set; a mod named "foo" gives " - Mod [foo]".
	 */
	public static String getInfoModText() {
		if (getModRaw() == null) {
			return "";
		} else {
			return " - Mod [" + getModRaw() + "]";
		}
	}
	
	public static String getTitlebarText() {
		return gameTitle + " " + getVersion() + getReleaseSuffix() 
		+ getInfoModText();
	}
	
	public static String getVersionInfoText() {
		return gameTitle + " - Version " + getVersion() + getReleaseSuffix() 
		+ getInfoModText();
	}
	
	/**
	 * Adds the build and platform parts on top of the version info text. With the constants as set
	 * and no platform or mod, the text after the title reads " - Version 1.14a (demo) - release
	 * build: demo".
	 */
	public static String getConsoleVersionInfoText() {
		return gameTitle + " - Version " + getVersion() + getReleaseSuffix() 
		+ getBuildSuffix() + getDistPlatformSuffix() + getInfoModText();
	}
	
	public static boolean isGlobalHullNumbering() {
		return globalHullNumbering;
	}
	
	/**
	 * These flags are compile-time constants, so every branch on them in this class is fixed for a
	 * given build.
	 */
	public static boolean isDevEnable() {
		return devEnable;
	}
	
	public static boolean isTestEnable() {
		return testEnable;
	}
	
	public static boolean isSteamworks() {
		return steamworks;
	}
	
	public static boolean isMovieMode() { 
		return movieMode;
	}

	public static boolean isDemoMode() {
		return demoMode;
	}

	public static boolean isShowDebugAiIndicator() {
		return debugAiIndicator;
	}
	
	/**
	 * Is graphics reloading available at all? 
	 */
	public boolean isAllowGraphicsReload() {
		// Safe mode turns reloading off regardless of the flag.
		if (getSafeMode()) return false;
		
		return enableGfxReload;
	}
	
	/**
	 * Appends query parameters in a fixed order: version, optional suffix, a build type for dev or
	 * test only, a demo flag and the platform. With the constants as set and no platform, the
	 * query is "?version=1.14&suffix=a&demo=true".
	 */
	public static String getNewsURL() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(newsURLBase);		
		sb.append("?version=");
		sb.append(getVersion());
		if (newsSuffix != null) {
			sb.append("&suffix=");
			sb.append(newsSuffix);
		}
		
		if (isDevEnable()) {
			sb.append("&type=dev");
		} else if (isTestEnable()) {
			sb.append("&type=test");
		}
		
		if (isDemoMode()) {
			sb.append("&demo=true");
		} 
		
		if (distPlatform != null) {
			sb.append("&distplatform=");
			sb.append(distPlatform);
		}
		
		return sb.toString();
	}
	
// getters and setters for graphics settings.
// =============================================================================
	
	public int getScreenWidth() {
		// An embedded canvas dictates the size. Otherwise the width is at least 800: a current
		// width of 640, or safe mode, yields 800, while 1280 passes through.
		if (appletCanvas != null) return canvasWidth;
		if (getSafeMode() || currentWidth < 800) return 800;
		return currentWidth;
	}

	public int getTargetScreenWidth() {
		return targetWidth;
	}

	public void setScreenWidth(int width) {
		// Only the target changes; the width the getter reports follows after
		// activateGraphicsTarget.
		targetWidth = width;
	}
	
	public int getScreenHeight() {
		// Follows the same rule as the width, with a floor of 600.
		if (appletCanvas != null) return canvasHeight;
		if (getSafeMode() || currentHeight < 600) return 600;
		return currentHeight;
	}

	public int getTargetScreenHeight() {
		return targetHeight;
	}

	public void setScreenHeight(int height) {
		targetHeight = height;
	}
	
	public int getScreenRefresh() {
		// Safe mode reports zero, the same as the default value.
		if (getSafeMode()) return 0;
		return currentRefresh;
	}

	public int getTargetScreenRefresh() {
		return targetRefresh;
	}
	
	public void setScreenRefresh(int refresh) {
		targetRefresh = refresh;
	}
	
	public int getBpp() {
		if (getSafeMode()) return 0;
		return currentBpp;
	}

	public int getTargetBpp() {
		return targetBpp;
	}
	
	public void setBpp(int bpp) {
		targetBpp = bpp;
	}
	
	public boolean getFullscreen() {
		// Never fullscreen inside a canvas or in safe mode.
		if (appletCanvas != null) return false;
		if (getSafeMode()) return false;
		return currentFullscreen;
	}

	public boolean getTargetFullscreen() {
		return targetFullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		targetFullscreen = fullscreen;
	}
	
	public boolean getVSync() {
		if (appletCanvas != null) return false;
		if (getSafeMode()) return false;
		return currentVsync;
	}

	public boolean getTargetVSync() {
		return targetVsync;
	}
	
	public void setVSync(boolean vsync) {
		targetVsync = vsync;
	}
	
	public int getAA() {
		if (appletCanvas != null) return 0;
		if (getSafeMode()) return 0;
		return currentAA;
	}

	public int getTargetAA() {
		return targetAA;
	}

	public void setAA(int aa) {
		targetAA = aa;
	}

	public boolean isShowAllTransits() {
		return showAllTransits;
	}

	public void setShowAllTransits(boolean showAllTransits) {
		this.showAllTransits = showAllTransits;
	}

	public boolean isAutoAssignBestCrew() {
		return autoAssignBestCrew;
	}

	public void setAutoAssignBestCrew(boolean autoAssignBestCrew) {
		this.autoAssignBestCrew = autoAssignBestCrew;
	}
	
	public boolean isZoomToCursor() {
		return zoomToCursor;
	}

	public void setZoomToCursor(boolean zoomToCursor) {
		this.zoomToCursor = zoomToCursor;
	}

	/**
	 * Sets the current graphics settings to whatever the target values 
	 * are.
	 */
	public void activateGraphicsTarget() {
		// Copies all seven graphics targets in one step, so several target changes take effect
		// together.
		currentWidth = targetWidth;
		currentHeight = targetHeight;
		currentFullscreen = targetFullscreen;
		currentBpp = targetBpp;
		currentVsync = targetVsync;
		currentRefresh = targetRefresh;
		currentAA = targetAA;
	}

	/**
	 * Loads settings from the disk and activates the loaded graphics 
	 * settings.
	 */
	public void loadSettings() {
		// A missing file leaves every setting at its default and skips activation.
		File settings = new File(Util.getBasePath(), "settings.xml");
		if (settings.exists()) {
			try {
				log.debug("Loading settings");

				// A new Digester is built on each load; the rules below map each child element of
				// the settings root to a method on this object.
				Digester digester = new Digester();
				digester.setValidating(false);
				// The settings file never needs a DOCTYPE; refuse external entities.
				digester.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl", true);
				// The factory returns the singleton, so it becomes the object on the Digester
				// stack that every call-method rule below targets.
				digester.addFactoryCreate("settings", this);
				
				// With zero parameters, the element's body text is converted to the listed type
				// and passed as the only argument; for example, a screenWidth element holding 1280
				// calls setScreenWidth(1280).
				digester.addCallMethod("settings/fullscreen", "setFullscreen", 0, 
						new Class[] { boolean.class });
				digester.addCallMethod("settings/screenWidth", "setScreenWidth", 0, 
						new Class[] { int.class });
				digester.addCallMethod("settings/screenHeight", "setScreenHeight", 0, 
						new Class[] { int.class });
				digester.addCallMethod("settings/screenRefresh", "setScreenRefresh", 0, 
						new Class[] { int.class });
				digester.addCallMethod("settings/bpp", "setBpp", 0, 
						new Class[] { int.class });
				digester.addCallMethod("settings/vsync", "setVSync", 0, 
						new Class[] { boolean.class });
				digester.addCallMethod("settings/fsaa", "setAA", 0, 
						new Class[] { int.class });
				// With no type list, the body text is passed as a String.
				digester.addCallMethod("settings/themename", "setThemeName", 0);
				
				// In these two-argument rules, parameter 0 is the fixed name given by
				// addObjectParam and parameter 1 is the element body. A move-friendly element
				// holding FAST therefore calls loadMoveSpeed("FRIENDLY", "FAST").
				digester.addCallMethod("settings/move-friendly", 
						"loadMoveSpeed", 2, new Class[] 
					   { String.class, String.class });
				digester.addObjectParam("settings/move-friendly", 0, 
						"FRIENDLY");
				digester.addCallParam("settings/move-friendly", 1);
				
				digester.addCallMethod("settings/move-hostile", 
						"loadMoveSpeed", 2, new Class[] 
					   { String.class, String.class });
				digester.addObjectParam("settings/move-hostile", 0, 
						"HOSTILE");
				digester.addCallParam("settings/move-hostile", 1);
				
				digester.addCallMethod("settings/move-missile", 
						"loadMoveSpeed", 2, new Class[] 
					   { String.class, String.class });
				digester.addObjectParam("settings/move-missile", 0, 
						"MISSILE");
				digester.addCallParam("settings/move-missile", 1);
				
				digester.addCallMethod("settings/move-autoresolve", 
						"loadMoveSpeed", 2, new Class[] 
					   { String.class, String.class });
				digester.addObjectParam("settings/move-autoresolve", 0, 
						"AUTORESOLVE");
				digester.addCallParam("settings/move-autoresolve", 1);
				
				// Element names are built from each Type's toString, matching the names
				// persistSettings writes from the notifier config.
				for (Type type : Type.values()) {
					String name = type.toString();
					digester.addCallMethod("settings/event-" + name, 
							"loadEventType", 2, 
							new Class[] { String.class, String.class });
					digester.addObjectParam("settings/event-" + name, 0, name);
					digester.addCallParam("settings/event-" + name, 1);
				}
				
				// The master entry passes null as the type name, which loadVolume stores under the
				// null key.
				digester.addCallMethod("settings/volume-master", 
						"loadVolume", 2, new Class[] 
					   { String.class, String.class });
				digester.addObjectParam("settings/volume-master", 0, 
						(String)null);
				digester.addCallParam("settings/volume-master", 1);
				
				// Registers one rule per AudioType, named from toString, matching the volume
				// elements persistSettings writes.
				for (AudioType type : AudioType.values()) {
					String name = type.toString();
					digester.addCallMethod("settings/volume-" + name, 
							"loadVolume", 2, 
							new Class[] { String.class, String.class });
					digester.addObjectParam("settings/volume-" + name, 0, name);
					digester.addCallParam("settings/volume-" + name, 1);
				}
				
				digester.addCallMethod("settings/mute-master", 
						"loadMute", 2, new Class[] { String.class, String.class });
				digester.addObjectParam("settings/mute-master", 0, 
						(String)null);
				digester.addCallParam("settings/mute-master", 1);
				
				for (AudioType type : AudioType.values()) {
					String name = type.toString();
					digester.addCallMethod("settings/mute-" + name, 
							"loadMute", 2, 
							new Class[] { String.class, String.class });
					digester.addObjectParam("settings/mute-" + name, 0, name);
					digester.addCallParam("settings/mute-" + name, 1);
				}
				
				digester.addCallMethod("settings/showAllTransits", 
						"setShowAllTransits", 0, new Class[] { boolean.class });
				digester.addCallMethod("settings/autoAssignBestCrew", 
						"setAutoAssignBestCrew", 0, new Class[] { boolean.class });
				digester.addCallMethod("settings/zoomToCursor", 
						"setZoomToCursor", 0, new Class[] { boolean.class });
				
				digester.addCallMethod("settings/positionalAudio", 
						"setPositionalAudio", 0, new Class[] { boolean.class });
				
				// Parsing runs the registered rules; graphics setters only fill target values
				// until the next step.
				digester.parse(new File(Util.getBasePath(), "settings.xml"));

				// Makes the loaded graphics values current. When an exception below is thrown this
				// is skipped, though earlier elements may already have changed targets and other
				// settings.
				activateGraphicsTarget();
			} catch (IOException ioe) {
				// Read and parse errors are only logged, and the game continues with whatever was
				// already set.
				log.error("Unable to load settings.", ioe);
			} catch (SAXException sae) {
				log.error("Unable to load settings.", sae);
			} catch (ParserConfigurationException pce) {
				log.error("Unable to load settings.", pce);
			}
		}
	}
	
	/**
	 * Saves settings to file, to be loaded the next time the game runs.
	 */
	public void persistSettings() {
		// Nothing is written while running inside an embedded canvas.
		if (appletCanvas != null) return;
		
		File settings = new File(Util.getBasePath(), "settings.xml");
		if (settings.exists()) {
			// The old file is removed first; if that fails, the method returns without writing and
			// the previous file stays.
			boolean result = settings.delete();
			if (!result) {
				log.error("Deleting old settings failed, aborting.");
				return;
			} else {
				log.debug("Overwriting existing settings.");
			}
		}
		FileOutputStream fos = null;
		try {
			log.debug("Saving settings");
			fos = new FileOutputStream(settings);
			// The XML is written by hand through a UTF-8 writer, using the element names that
			// loadSettings registers.
			OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
			
			w.write("<settings>\n");
			w.write("<fullscreen>");
			// Target values are saved rather than current ones, so a change not yet activated is
			// still persisted.
			w.write(String.valueOf(getTargetFullscreen()));
			w.write("</fullscreen>\n");
			w.write("<screenWidth>");
			w.write(String.valueOf(getTargetScreenWidth()));
			w.write("</screenWidth>\n");
			w.write("<screenHeight>");
			w.write(String.valueOf(getTargetScreenHeight()));
			w.write("</screenHeight>\n");
			w.write("<screenRefresh>");
			w.write(String.valueOf(getTargetScreenRefresh()));
			w.write("</screenRefresh>\n");
			w.write("<bpp>");
			w.write(String.valueOf(getTargetBpp()));
			w.write("</bpp>\n");
			w.write("<vsync>");
			w.write(String.valueOf(getTargetVSync()));
			w.write("</vsync>\n");
			w.write("<fsaa>");
			w.write(String.valueOf(getTargetAA()));
			w.write("</fsaa>\n");
			w.write("<themename>");
			w.write(getThemeName());
			w.write("</themename>\n");
			
			w.write("<move-friendly>");
			w.write(String.valueOf(getMoveSpeed(BattleSpeedType.FRIENDLY)));
			w.write("</move-friendly>\n");
			w.write("<move-hostile>");
			w.write(String.valueOf(getMoveSpeed(BattleSpeedType.HOSTILE)));
			w.write("</move-hostile>\n");
			w.write("<move-missile>");
			w.write(String.valueOf(getMoveSpeed(BattleSpeedType.MISSILE)));
			w.write("</move-missile>\n");
			w.write("<move-autoresolve>");
			w.write(String.valueOf(getMoveSpeed(BattleSpeedType.AUTORESOLVE)));
			w.write("</move-autoresolve>\n");
			
			// Writes one element for each entry in the notifier's config map, in the map's
			// iteration order.
			Map<Type, Level> eventConfig = notifier.getConfig();
			for (Type type : eventConfig.keySet()) {
				w.write("<event-" + type.toString() + ">");
				w.write(eventConfig.get(type).toString());
				w.write("</event-" + type.toString() + ">\n");
			}		

			w.write("<showAllTransits>");
			w.write(String.valueOf(isShowAllTransits()));
			w.write("</showAllTransits>\n");
			
			w.write("<autoAssignBestCrew>");
			w.write(String.valueOf(isAutoAssignBestCrew()));
			w.write("</autoAssignBestCrew>\n");
			
			w.write("<zoomToCursor>");
			w.write(String.valueOf(isZoomToCursor()));
			w.write("</zoomToCursor>\n");
			
			w.write("<volume-master>");
			// The null argument selects the master channel entry.
			w.write(String.valueOf(getVolume(null)));
			w.write("</volume-master>\n");	
			
			for (AudioType at : AudioType.values()) {
				w.write("<volume-" + at.toString() + ">");
				w.write(String.valueOf(getVolume(at)));
				w.write("</volume-" + at.toString() + ">\n");
			}
			
			w.write("<mute-master>");
			w.write(String.valueOf(getMute(null)));
			w.write("</mute-master>\n");	
			
			for (AudioType at : AudioType.values()) {
				w.write("<mute-" + at.toString() + ">");
				w.write(String.valueOf(getMute(at)));
				w.write("</mute-" + at.toString() + ">\n");
			}
			
			w.write("<positionalAudio>");
			w.write(String.valueOf(isPositionalAudio()));
			w.write("</positionalAudio>\n");
			
			w.write("</settings>\n");
			
			// The writer is flushed before the stream so its buffered characters reach the file.
			w.flush();
			fos.flush();
			w.close();
			fos.close();
		} catch (IOException ioe) {
			log.error("Unable to save settings.", ioe);
		} finally {
			if (fos != null) {
				try {
					// Closes the stream again on every path, including after a write error.
					fos.close();
				} catch (IOException ioe) {
					log.error("Unable to close settings file.", ioe);
				}
			}
		}
	}
	
// Getters for hardcoded system settings.
// =============================================================================
	
	public int getTooltipDelay() {
		// A fixed value; its unit is decided by the callers.
		return 30;
	}
	
	public double getMaxFrameRate() {
		if (isDevEnable()) {
			return 120.0;
		} else {
			return 120.0;
		}
	}
	
	/**
	 * Returns the minimum duration between each rendered frame. Returns 0
	 * if no frame limit is needed.
	 */
	public long getMinimumFrameDuration() {
		long minFrameDuration = 0;
		if (getMaxFrameRate() > 0 && !getVSync()) {
			// At 120 frames per second this is 1000 / 120 = 8.33, truncated to 8 ms. With vsync
			// on, no limit is applied and the result stays 0.
			minFrameDuration = (long) (1000.0 / getMaxFrameRate());
		}
		
		return minFrameDuration;
	}

	public boolean isShowFps() {
		return showFps;
	}

	public void setShowFps(boolean showFps) {
		this.showFps = showFps;
	}
	
	/**
	 * @param safeMode If true, disables optional graphics settings such as 
	 * VSync and FSAA.
	 */
	public void setSafeMode(boolean safeMode) {
		// Safe mode only changes what the getters return; the stored values remain, so turning it
		// off restores them.
		this.safeMode = safeMode;
	}

	public boolean getSafeMode() {
		return safeMode;
	}

	public boolean isDetailPanelShader() {
		return detailPanelShader;
	}

	public void setDetailPanelShader(boolean detailPanelShader) {
		this.detailPanelShader = detailPanelShader;
	}

	public boolean isDetailButtonShader() {
		return detailButtonShader;
	}

	public void setDetailButtonShader(boolean detailButtonShader) {
		this.detailButtonShader = detailButtonShader;
	}
	
// Sound stuff.
// =============================================================================

	public boolean isSoundEnabled() {
		// Sound counts as enabled unless the master (null key) channel is muted.
		return !mutes.get(null);
	}
	
	public int getVolume(AudioType type) {
		// Unboxes the stored Integer; a null type selects the master channel.
		return volumes.get(type);
	}
	
	public void setVolume(AudioType type, int volume) {
		volumes.put(type, volume);
	}
	
	public boolean getMute(AudioType type) {
		return mutes.get(type);
	}
	
	public void setMute(AudioType type, boolean mute) {
		mutes.put(type, mute);
	}
	
	/**
	 * Returns the volume indicated for this AudioType for use in audio 
	 * playback; will return 0.0 if music or sound is muted. Can return a 
	 * value between 0.0 and 1.0.
	 */
	public float getFloatVolumeOrMute(AudioType type) {
		// A muted channel yields 0 regardless of its volume; otherwise a volume of 75 gives 0.75.
		if (mutes.get(type)) {
			return 0;
		}
		
		return volumes.get(type) / 100f;
	}
	
	public boolean isPositionalAudio() {
		return positionalAudio;
	}

	public void setPositionalAudio(boolean positionalAudio) {
		this.positionalAudio = positionalAudio;
	}

// =============================================================================

	public boolean isDisableSaveVersionCheck() {
		return disableSaveVersionCheck;
	}

	public void setDisableSaveVersionCheck(boolean disableSaveVersionCheck) {
		this.disableSaveVersionCheck = disableSaveVersionCheck;
	}

	public BattleSpeedValue getMoveSpeed(BattleSpeedType type) {
		return moveSpeed.get(type);
	}

	public void setMoveSpeed(BattleSpeedType type, BattleSpeedValue value) {
		moveSpeed.put(type, value);
	}
	
	public void loadMoveSpeed(String strType, String strValue) {
		// valueOf throws IllegalArgumentException for a name that is not a constant, such as a
		// misspelled speed in the file.
		BattleSpeedType type = BattleSpeedType.valueOf(strType);
		BattleSpeedValue value = BattleSpeedValue.valueOf(strValue);
		
		moveSpeed.put(type, value);
	}
	
	public void loadEventType(String strType, String strValue) {
		// Converts both names to enum constants and hands the level to the notifier.
		Type type = Type.valueOf(strType);
		Level level = Level.valueOf(strValue);
		notifier.setLevel(type, level);
	}
	
	public void loadVolume(String strType, String strValue) {
		AudioType type = null;
		// A null type name, as passed for the master entry, stays a null key.
		if (strType != null) {
			type = AudioType.valueOf(strType);
		}
		// Text that is not a number throws NumberFormatException.
		Integer value = Integer.valueOf(strValue);
		
		volumes.put(type, value);
	}
	
	public void loadMute(String strType, String strValue) {
		AudioType type = null;
		if (strType != null) {
			type = AudioType.valueOf(strType);
		}
		// Boolean.valueOf gives true only for "true" in any letter case; any other text means not
		// muted.
		Boolean value = Boolean.valueOf(strValue);
		
		mutes.put(type, value);
	}

	public Notifier getNotifier() {
		return notifier;
	}
	
	public long getMaxMessageDuration() {
		return 15000;
	}
	
	public boolean isFlashErrorMessages() {
		return true;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeName() {
		// Safe mode reports the default theme while the chosen name is kept. persistSettings also
		// calls this getter, so saving in safe mode writes the default theme.
		if (getSafeMode()) {
			return "grimdark";
		}
		return themeName;
	}
	
// =============================================================================

	public static String getModRaw() {
		return modRaw;
	}

	public static void setModRaw(String mod) {
		SystemSettings.modRaw = mod;
	}
	
	public static String getModPrefix() {
		// Inside an embedded canvas, or without a mod, the prefix is the root "/"; a mod "foo"
		// gives "/foo/". The getInstance call creates the singleton if it does not exist yet.
		if (getInstance().getAppletCanvas() != null) {
			return "/";
		}
		if (getModRaw() == null) {
			return "/";
		} else {
			return "/" + getModRaw() + "/";
		}
	}
	
	public static String getModPrefixResource() {
		return "";
	}
	
	/**
	 * Creates the instance on the first call only.
	 */
	public static SystemSettings getInstance() {
		if (singleton == null)
			singleton = new SystemSettings();
		
		return singleton;
	}

	public static boolean isVerboseSave() {
		return true;
	}

	/**
	 * Ignores the element's attributes and returns the shared instance, so Digester rules act on
	 * it rather than on a new object.
	 */
	@Override
	public Object createObject(Attributes attributes) throws Exception {
		return getInstance();
	}

	/**
	 * The factory keeps no Digester reference; setDigester discards the one it is given.
	 */
	@Override
	public Digester getDigester() {
		return null;
	}

	@Override
	public void setDigester(Digester digester) {
	}
	
// =============================================================================
	
	public enum BattleSpeedType {
		FRIENDLY,
		HOSTILE,
		MISSILE,
		AUTORESOLVE;
		
		/**
		 * Gives display text for each speed category; the default branch cannot be reached with
		 * the declared constants.
		 */
		public String getLabel() {
			switch (this) {
			case FRIENDLY:
				return "Friendly ships";
			case HOSTILE:
				return "Hostile ships";
			case MISSILE:
				return "Missiles";
			case AUTORESOLVE:
				return "Autoresolve";
			default:
				throw new RuntimeException();
			}
		}
	}
	
	/**
	 * Battle playback speed and the timing values that belong to it.
	 */
	public enum BattleSpeedValue {
		/**
		 * The constants run from quickest to slowest: the timing getters below never return a
		 * longer duration or a smaller per-frame batch for a quicker value.
		 */
		INSTANT,
		FAST,
		NORMAL,
		SLOW;

		/**
		 * The number of AI units updated per frame. 
		 */
		public int getAIUnitsPerFrame() {
			// NORMAL and SLOW share one unit per frame; only INSTANT and FAST batch more.
			switch (this) {
			case INSTANT:
				return 10;
			case FAST:
				return 3;
			case NORMAL:
				return 1;
			case SLOW:
				return 1;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * The number of missile AIs updated per frame. 
		 */
		public int getAIMissilesPerFrame() {
			switch (this) {
			case INSTANT:
				return 50;
			case FAST:
				return 20;
			case NORMAL:
				return 10;
			case SLOW:
				return 10;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Only INSTANT turns on sped-up animations.
		 */
		public boolean isSuperSpeedAnimations() {
			switch (this) {
			case INSTANT:
				return true;
			case FAST:
				return false;
			case NORMAL:
				return false;
			case SLOW:
				return false;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Multiplier on the duration of animation delays.
		 */
		public double getDelayDurationMultiplier() {
			// Scales a delay; for example, a 2-second delay lasts 1 second at FAST and 2 ms at
			// INSTANT.
			switch (this) {
			case INSTANT:
				return 0.001;
			case FAST:
				return 0.5;
			case NORMAL:
				return 1.0;
			case SLOW:
				return 1.0;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Only INSTANT shortens this duration, halving it.
		 */
		public double getDamageStatsDurationMultiplier() {
			switch (this) {
			case INSTANT:
				return 0.5;
			case FAST:
				return 1.0;
			case NORMAL:
				return 1.0;
			case SLOW:
				return 1.0;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Multiplier on the duration of a battle turn.
		 */
		public double getTurnDurationMultiplier() {
			// For example, a 10-second turn lasts 5 seconds at FAST and 0.1 seconds at INSTANT.
			switch (this) {
			case INSTANT:
				return 0.01;
			case FAST:
				return 0.5;
			case NORMAL:
				return 1.0;
			case SLOW:
				return 1.0;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Rises from 0.01 seconds at INSTANT to 0.4 at SLOW.
		 */
		public double getSecondsPerTac() {
			switch (this) {
			case INSTANT:
				return 0.01;
			case FAST:
				return 0.15;
			case NORMAL:
				return 0.28;
			case SLOW:
				return 0.4;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Maximum duration of a single move, in seconds.
		 */
		public double getMaxSecondsPerMove() {
			// Caps a move at 1.25 seconds at NORMAL and doubles the cap to 2.5 seconds at SLOW.
			switch (this) {
			case INSTANT:
				return 0.05;
			case FAST:
				return 0.5;
			case NORMAL:
				return 1.25;
			case SLOW:
				return 2.5;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * SLOW lengthens shots by 10 percent over NORMAL.
		 */
		public double getShotDurationMultiplier() {
			switch (this) {
			case INSTANT:
				return 0.01;
			case FAST:
				return 0.45;
			case NORMAL:
				return 1.0;
			case SLOW:
				return 1.1;
			default:
				throw new RuntimeException();
			}
		}
		
		/**
		 * Stays below 1 at every speed, so these shots are shortened even at NORMAL (0.25).
		 */
		public double getPDShotDurationMultiplier() {
			switch (this) {
			case INSTANT:
				return 0.01;
			case FAST:
				return 0.1;
			case NORMAL:
				return 0.25;
			case SLOW:
				return 0.3;
			default:
				throw new RuntimeException();
			}
		}
		
		public String getLabel() {
			switch (this) {
			case INSTANT:
				return "Instant";
			case FAST:
				return "Fast";
			case NORMAL:
				return "Normal";
			case SLOW:
				return "Slow";
			default:
				throw new RuntimeException();
			}
		}
	}

	public Canvas getAppletCanvas() {
		return appletCanvas;
	}

	/**
	 * Width and height are read once here, so later resizes of the canvas are not picked up; a
	 * null canvas throws NullPointerException.
	 */
	public void setAppletCanvas(Canvas appletCanvas) {
		this.appletCanvas = appletCanvas;
		canvasWidth = appletCanvas.getWidth();
		canvasHeight = appletCanvas.getHeight();
	}

	public float getAudioGain(AudioType type) {
		// Multiplies master gain by channel gain: master 75 and channel 50, both unmuted, give
		// 0.75 × 0.5 = 0.375, and muting either side gives 0.
		return getFloatVolumeOrMute(null) * getFloatVolumeOrMute(type);
	}
}
