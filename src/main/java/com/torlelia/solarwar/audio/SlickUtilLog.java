/*
 * Adapts Slick's LogSystem interface onto a log4j logger, passing each message or throwable to the
 * matching log4j level. SoundManager.init installs it, so library output goes through the
 * application's logging configuration.
 */
package com.torlelia.solarwar.audio;

import org.apache.log4j.Logger;
import org.newdawn.slick.util.LogSystem;

/**
 * Apply the Log System to SLICK/Java UI logging.
 */
public class SlickUtilLog implements LogSystem {
  static final Logger log = Logger.getLogger(SlickUtilLog.class.getName());

  @Override
  public void debug(String message) {
    log.debug(message);
  }

  @Override
  public void error(Throwable throwable) {
    log.error(throwable);
  }

  @Override
  public void error(String message) {
    log.error(message);
  }

  @Override
  public void error(String message, Throwable throwable) {
    log.error(message, throwable);
  }

  @Override
  public void info(String message) {
    log.info(message);
  }

  @Override
  public void warn(String message) {
    log.warn(message);
  }

  @Override
  public void warn(String message, Throwable throwable) {
    log.warn(message, throwable);
  }
}
