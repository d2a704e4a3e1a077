package com.talnerio.personalweb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void deviceOk() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("ok:ok", app.send("device#ok").await(5000));
    }
}
