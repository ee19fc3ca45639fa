package com.pelnezo.ivms8700.component.d.a;

/**
 * A rectangle on screen given by its edges; x and y are the left and top edges.
 */
public class ScreenRect {
  private final float left;
  private final float top;
  private final float right;
  private final float bottom;

  public ScreenRect(float left, float top, float right, float bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public float getX() {
    return left;
  }

  public float getY() {
    return top;
  }

  public float getWidth() {
    return right - left;
  }

  public float getHeight() {
    return bottom - top;
  }
}
