package com.pelnezo.ivms8700.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gesture screens keep "show the pattern line" in the default preferences. */
@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void flagIsReadBackFromTheDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PrefsUtil.getBoolean("pref_key_pattern_visible", true, context));
        PrefsUtil.putBoolean("pref_key_pattern_visible", false, context);
        assertFalse(PrefsUtil.getBoolean("pref_key_pattern_visible", true, context));
    }
}
