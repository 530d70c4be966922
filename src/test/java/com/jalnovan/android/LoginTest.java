package com.jalnovan.android;

import static com.jalnovan.android.AppTestSupport.login;
import static com.jalnovan.android.AppTestSupport.waitForNextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsInWithIdAndPasswordAndOpensTop() {
        S00_01_LoginActivity screen = login("user01", "pass01");
        Intent next = waitForNextStarted(screen);
        assertEquals(S02_01_TopActivity.class.getName(), next.getComponent().getClassName());
    }
}
