package com.jallafen.android.common.models;

import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.caches.UserInfoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserSignInTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void signInStoresTheUserAndToken() {
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        assertTrue(UserInfoCache.isLoggedIn());
        assertEquals("alex@example.com", User.currentUser().getEmail());
    }

    @Test
    public void wrongPasswordIsRejectedWithTheServersMessage() {
        assertEquals("Invalid email or password.", TestApp.signIn("alex@example.com", "nope"));
        assertFalse(UserInfoCache.isLoggedIn());
    }
}
