/*
 * Holds the settings for one beam type, read and written through getters and setters, with field
 * defaults that apply to anything a loader does not set.
 */
package com.torlelia.solarwar.gamedefs;

public class BeamType {

  private String id;  
  private String beamSpriteName = "beam3_8";
  private long effectDuration = 650;
  private double flankSteepness = 1.4;
  private double numberOfFlashes = 1;
  private double beamWidthTac = 0.1;
  /**
   * The four float channels R, G, B and A each default to 1.0, and no setter checks their range.
   */
  private float beamR = 1.0f;
  private float beamG = 1.0f;
  private float beamB = 1.0f;
  private float beamA = 1.0f;
  private double beamLengthTac = 0;
  private String sfx = null;
  
  /**
   * The no-argument constructor keeps every field default and only sets the id to "undefined", so
   * a setId call is needed to tell instances apart.
   */
  public BeamType() {
    this.id = "undefined";
  }
  
  /**
   * Sets every field except beamLengthTac and sfx, which keep their defaults of 0 and null.
   */
  public BeamType(String id, String beamSpriteName, long effectDuration,
      double flankSteepness, double numberOfFlashes, double beamWidthTac,
      float beamR, float beamG, float beamB, float beamA) {
    this.id = id;
    this.beamSpriteName = beamSpriteName;
    this.effectDuration = effectDuration;
    this.flankSteepness = flankSteepness;
    this.numberOfFlashes = numberOfFlashes;
    this.beamWidthTac = beamWidthTac;
    this.beamR = beamR;
    this.beamG = beamG;
    this.beamB = beamB;
    this.beamA = beamA;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getBeamSpriteName() {
    return beamSpriteName;
  }

  public void setBeamSpriteName(String beamSpriteName) {
    this.beamSpriteName = beamSpriteName;
  }

  public long getEffectDuration() {
    return effectDuration;
  }

  public void setEffectDuration(long effectDuration) {
    this.effectDuration = effectDuration;
  }

  public double getFlankSteepness() {
    return flankSteepness;
  }

  public void setFlankSteepness(double flankSteepness) {
    this.flankSteepness = flankSteepness;
  }

  public double getNumberOfFlashes() {
    return numberOfFlashes;
  }

  public void setNumberOfFlashes(double numberOfFlashes) {
    this.numberOfFlashes = numberOfFlashes;
  }

  public double getBeamWidthTac() {
    return beamWidthTac;
  }

  public void setBeamWidthTac(double beamWidthTac) {
    this.beamWidthTac = beamWidthTac;
  }

  public float getBeamR() {
    return beamR;
  }

  public void setBeamR(float beamR) {
    this.beamR = beamR;
  }

  public float getBeamG() {
    return beamG;
  }

  public void setBeamG(float beamG) {
    this.beamG = beamG;
  }

  public float getBeamB() {
    return beamB;
  }

  public void setBeamB(float beamB) {
    this.beamB = beamB;
  }

  public float getBeamA() {
    return beamA;
  }

  public void setBeamA(float beamA) {
    this.beamA = beamA;
  }

  public double getBeamLengthTac() {
    return beamLengthTac;
  }

  public void setBeamLengthTac(double beamLengthTac) {
    this.beamLengthTac = beamLengthTac;
  }

  public String getSfx() {
    return sfx;
  }

  public void setSfx(String sfx) {
    this.sfx = sfx;
  }
}
