package org.obdarix.util.cpu;

import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** CpuDetect answers through its native library (the stand-in in stubs/transcoder). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CpuDetectTest {

    @Test
    public void nativeLibraryNamesTheCpu() {
        assertNotEquals("", CpuDetect.getCpuName());
    }
}
