/*
 * Bundles a command kind, a thread preference and a Condition whose check does the work when
 * Invoker runs it. No member changes delay after its initializer.
 */
package com.pelnezo.ivms8700.component.c;

public class Command {
  private boolean runInBackground = false;
  private CommandType type = CommandType.CAPTURE;
  private long delay = 0l;
  private Condition condition;

  public Command(CommandType type, boolean runInBackground, Condition condition) {
    this.type = type;
    this.runInBackground = runInBackground;
    this.condition = condition;
  }

  public static enum CommandType {
    CAPTURE, PTZ, UPDATE_CLOUD_MSG, CHANNEL_ENABLE_CHANGE
  }

  public boolean getRunInBackground() {
    return runInBackground;
  }

  public long getDelay() {
    return delay;
  }

  public CommandType getType() {
    return type;
  }

  /**
   * The condition must be non-null, or this throws NullPointerException.
   */
  public boolean evaluate() {
    return condition.check();
  }
}
