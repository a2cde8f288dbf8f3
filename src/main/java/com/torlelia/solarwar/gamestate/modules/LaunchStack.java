/*
 * A special module with no mass, power or heat that always reports itself online at a fixed 1.0 of
 * 1.0 HP, so damage never changes it. It serializes only a single marker element instead of the
 * base module values.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class LaunchStack extends Module {
  static final Logger log = Logger.getLogger(LaunchStack.class.getName());

  protected Ship ship;

  public LaunchStack(World world, Ship ship) {
    super(world, Module.Type.SPECIAL, 0, 0, 0, 1.0);
    this.ship = ship;
  }

  @Override
  public double getMass() {
    return 0;
  }

  @Override
  public double getPower() {
    return 0;
  }

  @Override
  public double getOnlinedPower() {
    return 0;
  }

  @Override
  public double getHeat() {
    return 0;
  }

  @Override
  public double getOnlinedHeat() {
    return 0;
  }

  @Override
  public boolean getOnline() {
    return true;
  }
  
  @Override
  public double getMaximumHP() {
    return 1.0;
  }

  @Override
  public double getCurrentHP() {
    return 1.0;
  }

  @Override
  public void setCurrentHP(double newHP) {
    // NO-OP.
  }
  
  @Override
  public void writeData(Writer w) throws IOException {
    // Only this marker is written; no mass, HP or other base module values are included.
    w.write("<launchStack>true</launchStack>\n");
  }
}
