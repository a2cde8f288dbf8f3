package com.torlelia.solarwar.audio;

import org.newdawn.slick.openal.Audio;

/**
 * A loaded sound with its category, whose user volume applies to it, and its own gain.
 */
public class TypedAudio {

  /**
   * Volume categories. toString() stays the constant name, as settings.xml reads it back with
   * valueOf.
   */
  public enum AudioType {
    UI, BATTLE;

    public String getLabel() {
      switch (this) {
        case UI:
          return "Interface volume";
        case BATTLE:
          return "Battle volume";
        default:
          throw new RuntimeException("Unknown audio type");
      }
    }
  }

  private final Audio audio;
  private final AudioType type;
  private float gain = 1.0f;

  public TypedAudio(Audio audio, AudioType type) {
    this.audio = audio;
    this.type = type;
  }

  public Audio getAudio() {
    return audio;
  }

  public AudioType getType() {
    return type;
  }

  public float getGain() {
    return gain;
  }

  public TypedAudio setGain(float gain) {
    this.gain = gain;
    return this;
  }
}
