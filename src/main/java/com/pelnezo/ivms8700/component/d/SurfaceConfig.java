/*
 * Holds the SurfaceHolder a player draws on, with its parameters and size, all fixed at
 * construction because no member changes them. Subclasses narrow the parameter and dimension types
 * or add fields.
 */
package com.pelnezo.ivms8700.component.d;

import android.view.SurfaceHolder;

import com.pelnezo.ivms8700.component.d.a.Dimension;
import com.pelnezo.ivms8700.component.d.a.ParamBase;

public class SurfaceConfig {
  private SurfaceHolder holder = null;
  private ParamBase options = null;
  private Dimension dimension = null;

  public SurfaceConfig(SurfaceHolder holder, ParamBase options, Dimension dimension) {
    this.holder = holder;
    this.options = options;
    this.dimension = dimension;
  }

  public SurfaceHolder getHolder() {
    return this.holder;
  }

  public ParamBase getOptions() {
    return this.options;
  }
}
