/*
 * Logs in through LoginActivity against the server that StandInServer runs, then checks that the
 * screen asked for next is MainActivity and that AppSettings now holds a session id and the user's
 * name.
 */
package com.pelnezo.ivms8700.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginWithTheServersUserMovesOnToTheHomeScreen() throws Exception {
        LoginActivity login = StandInServer.login("admin", "Admin@1234").get();
        assertEquals(MainActivity.class.getName(), StandInServer.nextScreen(login));
        assertNotNull(AppSettings.getInstance().getSessionId());
        assertEquals("admin", AppSettings.getInstance().getName());
    }
}
