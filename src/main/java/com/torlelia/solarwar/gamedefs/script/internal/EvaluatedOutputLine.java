/*
 * A command that reports itself as output and carries mutable text content together with an
 * autoResultsBlock flag.
 */
package com.torlelia.solarwar.gamedefs.script.internal;

import com.torlelia.solarwar.gamedefs.script.Command;

public class EvaluatedOutputLine extends Command {

  private String content = null;
  private boolean autoResultsBlock = false;

  /**
   * The single-argument form leaves autoResultsBlock false.
   */
  public EvaluatedOutputLine(String content) {
    this.content = content;
  }

  public EvaluatedOutputLine(String content, boolean autoResultsBlock) {
    this.content = content;
    this.autoResultsBlock = autoResultsBlock;
  }

  /**
   * Always true for this type, whatever the content or flag.
   */
  @Override
  public boolean isOutput() {
    return true;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public boolean isAutoResultsBlock() {
    return autoResultsBlock;
  }

  public void setAutoResultsBlock(boolean autoResultsBlock) {
    this.autoResultsBlock = autoResultsBlock;
  }

}
