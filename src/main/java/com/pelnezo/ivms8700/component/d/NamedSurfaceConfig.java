/*
 * Surface configuration holding only a holder and a name; options and dimension are passed as
 * null, so getOptions returns null.
 */
package com.pelnezo.ivms8700.component.d;

import android.view.SurfaceHolder;

public class NamedSurfaceConfig extends SurfaceConfig {
  private String name = null;

  public NamedSurfaceConfig(SurfaceHolder holder, String name) {
    super(holder, null, null);
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
