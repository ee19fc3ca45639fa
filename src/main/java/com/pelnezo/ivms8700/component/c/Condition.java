/*
 * Abstract action hook: a subclass's check runs when its Command is evaluated.
 */
package com.pelnezo.ivms8700.component.c;

public abstract class Condition {
  public abstract boolean check();
}
