/*
 * Contract for sending PTZ movement commands and preset commands to a camera described by
 * RecordParams, plus an error-code query.
 */
package com.pelnezo.ivms8700.component.ptz;

import com.pelnezo.ivms8700.component.d.a.RecordParams;

public interface PtzControl {
    boolean ptzControl(RecordParams param, String ptzAction, int ptzCommand, int ptzPresetBaseIndex, boolean flag);

    boolean ptzPresetControl(RecordParams param, String ptzAction, int ptzPresetCommand, int ptzPresetIndex, boolean isNcgDevice);

    int getErrorCode();
}
