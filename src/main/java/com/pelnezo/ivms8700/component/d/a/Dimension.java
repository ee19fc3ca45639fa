/*
 * Width and height pair, each -1 until the constructor assigns it.
 */
package com.pelnezo.ivms8700.component.d.a;

public class Dimension {
  private int width = -1;
  private int height = -1;

  public Dimension(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
