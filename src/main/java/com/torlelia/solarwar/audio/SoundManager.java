/*
 * Static audio facade. init installs the Slick log bridge, initializes SoundStore and starts the
 * poll thread once; destroy stops that thread, deletes the OpenAL sources and shuts down AL. load
 * decodes a WAV or OGG resource, caching the decoded Audio by path, and registers a TypedAudio
 * under a name. The play, playLoop, playMusic and stop variants look audio up by name or take it
 * directly, do nothing when sound is disabled, and use a gain equal to the clip's gain times the
 * per-type setting. The positional variants map or clamp an x coordinate before playback.
 */
package com.torlelia.solarwar.audio;

import com.torlelia.solarwar.ResourceLoader;
import com.torlelia.solarwar.SystemSettings;

import de.matthiasmann.twl.Widget;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;
import org.newdawn.slick.openal.SoundStore;
import org.newdawn.slick.util.Log;

public class SoundManager {
  static final Logger log = Logger.getLogger(SoundManager.class.getName());

  /**
   * Guards init so that repeated calls set things up only once; init is synchronized for the same
   * reason.
   */
  private static boolean initDone = false;
  /**
   * Maps a name to its TypedAudio; loading again under the same name replaces the entry.
   */
  private static Map<String, TypedAudio> registry = new HashMap<String, TypedAudio>();
  private static PollThread pollThread = null;
  /**
   * Keyed by resource path, so several names loaded from one file share one decoded Audio.
   */
  private static Map<String, Audio> audioCache = new HashMap<String, Audio>();

  /**
   * Hold velocity and position arrays for positional audio.  
   */
  private static FloatBuffer sourceVel =
      BufferUtils.createFloatBuffer(3).put(new float[] { 0.0f, 0.0f, 0.0f });
  /**
   * Reused by adjustDirectPos instead of allocating new buffers on each call; both are refilled
   * and flipped every time.
   */
  private static FloatBuffer sourcePos = BufferUtils.createFloatBuffer(3);

  public static synchronized void init() {
    if (!initDone) {
      Log.setLogSystem(new SlickUtilLog());
      SoundStore.get().init();
      pollThread = new PollThread();
      pollThread.start();
      initDone = true;
    }
  }

  public static void destroy() {
    // Clears the flag and busy-waits for the poll thread to exit, so no poll runs while sources
    // are deleted and AL is destroyed.
    PollThread.doRun = false;
    if (pollThread != null) {
      while (pollThread.isAlive()) {
        // Wait for the poll thread to finish.
      }
    }
    try {
      int numSources = SoundStore.get().getSourceCount();
      for (int i = 0; i < numSources; i++) {
        int source = SoundStore.get().getSource(i);
        // Negative source indices are skipped.
        if (source >= 0) {
          AL10.alDeleteSources(source);
        }
      }
    } catch (Exception e) {
      // A failure here is only logged, so AL.destroy still runs.
      log.warn("Unable to shut down sound system cleanly.", e);
    }

    AL.destroy();
  }

  public static TypedAudio load(String name, TypedAudio.AudioType type, String ref) {
    try {
      Audio audio = null;
      if (audioCache.containsKey(ref)) {
        audio = audioCache.get(ref);
      }
      if (audio == null) {
        log.debug("Loading sound: \"" + ref + "\"");
        // Takes the text after the last dot; "sfx/boom.WAV" yields "WAV", which matches
        // case-insensitively. A path with no dot yields the whole path.
        String extension = ref.substring(ref.lastIndexOf('.') + 1);
        if (extension.equalsIgnoreCase("wav")) {
          InputStream in = ResourceLoader.getResourceAsStream(ref);
          if (in == null) {
            throw new RuntimeException("Unable to load sound from: " + ref);
          }
          try {
            // The WAV is decoded fully from the stream, and the finally block closes the stream
            // even if decoding throws.
            audio = AudioLoader.getAudio("WAV", in);
          } finally {
            in.close();
          }
          audioCache.put(ref, audio);
        } else if (extension.equalsIgnoreCase("ogg")) {
          URL url = ResourceLoader.getResource(ref);
          // OGG is streamed from a URL, so there is no stream to close here.
          audio = AudioLoader.getStreamingAudio("OGG", url);
          audioCache.put(ref, audio);
        } else {
          throw new RuntimeException("Unknown audio file extension: " + extension);
        }
      }
      // A new TypedAudio is created on every call, even when the Audio came from the cache.
      TypedAudio ta = new TypedAudio(audio, type);
      registry.put(name, ta);
      return ta;
    } catch (IOException e) {
      // I/O failures are rethrown unchecked, like the missing-resource and unknown-extension
      // cases.
      throw new RuntimeException("Unable to load audio data.", e);
    }
  }

  /**
   * Example: clip gain 0.5 and a type setting of 0.8 give 0.4.
   */
  public static float getFinalGain(TypedAudio type) {
    float gain = type.getGain();
    gain *= SystemSettings.getInstance().getAudioGain(type.getType());
    return gain;
  }

  public static TypedAudio get(String name) {
    return registry.get(name);
  }

  public static void play(TypedAudio ta) {
    if (SystemSettings.getInstance().isSoundEnabled()) {
      Audio audio = ta.getAudio();
      audio.playAsSoundEffect(1.0f, getFinalGain(ta), false);
    }
  }

  /**
   * Returns the source index from playAsSoundEffect, which adjustDirectPos needs, or -1 when sound
   * is disabled. Unlike play(ta, xPos), xPos is used without clamping or scaling.
   */
  public static int playDirectPositional(TypedAudio ta, float xPos) {
    if (SystemSettings.getInstance().isSoundEnabled()) {
      Audio audio = ta.getAudio();
      if (!SystemSettings.getInstance().isPositionalAudio()) {
        xPos = 0.0f;
      }
      return audio.playAsSoundEffect(
          1.0f, getFinalGain(ta), false, xPos, -0.4f, 0.0f);
    }
    return -1;
  }

  public static int playDirectPositional(String name, float xPos) {
    TypedAudio audio = get(name);
    if (audio != null) {
      return playDirectPositional(audio, xPos);
    }
    log.warn("Audio reference not found: " + name);
    return -1;
  }

  /**
   * Adjust a direct positional sound while playing.  If you use this,
   * be sure to request a playback from playDirectPositional which returns
   * the sound idx this function requires.
   *
   * @param sourceIdx The sound source index.
   * @param xPos Usual -1, 1 x position for positional audio.
   */
  public static void adjustDirectPos(int sourceIdx, float xPos) {
    // Does nothing unless positional audio is enabled.
    if (SystemSettings.getInstance().isPositionalAudio()) {
      sourcePos.clear();
      sourceVel.clear();
      sourceVel.put(new float[] { 0.0f, 0.0f, 0.0f });
      sourcePos.put(new float[] { xPos, -0.4f, 0.0f });
      // Flipping after the puts sets the limit to three floats, so AL reads exactly x, y and z.
      sourcePos.flip();
      sourceVel.flip();
      AL10.alSource(sourceIdx, AL10.AL_POSITION, sourcePos);
      AL10.alSource(sourceIdx, AL10.AL_VELOCITY, sourceVel);
    }
  }

  public static void play(TypedAudio ta, float xPos) {
    if (SystemSettings.getInstance().isSoundEnabled()) {
      // Clamps to [-1.5, 1.5] and then scales by 0.45, so 2.0 becomes 1.5 and then 0.675.
      if (xPos < -1.5f) {
        xPos = -1.5f;
      } else if (xPos > 1.5f) {
        xPos = 1.5f;
      }
      Audio audio = ta.getAudio();
      xPos *= 0.45f;
      if (!SystemSettings.getInstance().isPositionalAudio()) {
        xPos = 0.0f;
      }
      audio.playAsSoundEffect(1.0f, getFinalGain(ta), false, xPos, -0.4f, 0.0f);
    }
  }

  public static void play(String name) {
    TypedAudio audio = get(name);
    if (audio != null) {
      play(audio);
    } else {
      log.warn("Audio reference not found: " + name);
    }
  }

  public static void play(String name, float xPos) {
    TypedAudio audio = get(name);
    if (audio != null) {
      play(audio, xPos);
    } else {
      log.warn("Audio reference not found: " + name);
    }
  }

  public static float screenXToAudioX(float screenX) {
    // Maps a screen x coordinate into the -1 to 1 range.
    float audioX = (screenX / SystemSettings.getInstance().getScreenWidth()) * 2 - 1;
    return audioX;
  }

  public static void play(String name, Widget widget) {
    TypedAudio audio = get(name);
    if (audio != null) {
      int x = widget.getX();
      int width = widget.getWidth();
      // width / 2 is integer division, so x = 100 and width = 51 give 125.
      float mid = x + width / 2;
      float audioX = screenXToAudioX(mid);
      play(audio, audioX);
    } else {
      log.warn("Audio reference not found: " + name);
    }
  }

  public static void playLoop(TypedAudio ta) {
    if (SystemSettings.getInstance().isSoundEnabled()) {
      Audio audio = ta.getAudio();
      audio.playAsSoundEffect(1.0f, getFinalGain(ta), true);
    }
  }

  public static void playLoop(String name) {
    TypedAudio audio = get(name);
    if (audio != null) {
      playLoop(audio);
    } else {
      log.warn("Audio reference not found: " + name);
    }
  }

  public static void stop(TypedAudio ta) {
    // Stop is also skipped while sound is disabled.
    if (SystemSettings.getInstance().isSoundEnabled()) {
      Audio audio = ta.getAudio();
      audio.stop();
    }
  }

  public static void stop(String name) {
    TypedAudio audio = get(name);
    if (audio != null) {
      stop(audio);
    } else {
      log.warn("Audio reference not found: " + name);
    }
  }

  public static void playMusic(TypedAudio ta) {
    if (SystemSettings.getInstance().isSoundEnabled()) {
      Audio audio = ta.getAudio();
      // Plays as music, looping.
      audio.playAsMusic(1.0f, getFinalGain(ta), true);
    }
  }

  public static void playMusic(String name) {
    TypedAudio audio = get(name);
    if (audio != null) {
      playMusic(audio);
    } else {
      log.warn("Audio reference not found: " + name);
    }
  }
}
