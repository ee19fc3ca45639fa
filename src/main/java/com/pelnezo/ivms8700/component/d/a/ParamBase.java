/*
 * Base parameter set: an enabled flag and a label, fixed at construction.
 */
package com.pelnezo.ivms8700.component.d.a;

public class ParamBase {
  private boolean enabled = false;
  private String label = null;

  public ParamBase(boolean enabled, String label) {
    this.enabled = enabled;
    this.label = label;
  }
}
