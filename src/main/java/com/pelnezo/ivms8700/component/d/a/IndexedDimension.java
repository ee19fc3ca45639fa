/*
 * Dimension tagged with an index, which is -1 until the constructor sets it.
 */
package com.pelnezo.ivms8700.component.d.a;

public class IndexedDimension extends Dimension {
  private int index = -1;

  public IndexedDimension(int index, int width, int height) {
    super(width, height);
    this.index = index;
  }
}
