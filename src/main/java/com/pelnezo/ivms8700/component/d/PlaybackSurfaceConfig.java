/*
 * Narrows SurfaceConfig's constructor to record parameters and an indexed dimension, adding no
 * state of its own.
 */
package com.pelnezo.ivms8700.component.d;

import android.view.SurfaceHolder;

import com.pelnezo.ivms8700.component.d.a.IndexedDimension;
import com.pelnezo.ivms8700.component.d.a.RecordParams;

public class PlaybackSurfaceConfig extends SurfaceConfig {
  public PlaybackSurfaceConfig(SurfaceHolder holder, RecordParams rec, IndexedDimension dim) {
    super(holder, rec, dim);
  }
}
