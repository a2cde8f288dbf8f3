/*
 * Calls SoundStore.poll about every 100 ms, passing the time elapsed since the previous pass,
 * until doRun is cleared or the thread is interrupted.
 */
package com.torlelia.solarwar.audio;

import com.torlelia.solarwar.Timer;

import org.newdawn.slick.openal.SoundStore;

public class PollThread extends Thread {
  /**
   * Volatile so that a clear made by another thread is seen by the loop.
   */
  public static volatile boolean doRun = true;
  private long lastTime = Timer.getTime();

  @Override
  public void run() {
    try {
      while (doRun) {
        long now = Timer.getTime();
        long difference = Timer.difference(lastTime, now);
        SoundStore.get().poll((int) difference);
        lastTime = now;
        Thread.sleep(100);
      }
    } catch (InterruptedException ie) {
      // Just exit...
    }
  }
}
