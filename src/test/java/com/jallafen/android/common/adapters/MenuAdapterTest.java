/*
 * Tests of MenuAdapter: which last entry a signed-in user gets (trainer, or premium user with a
 * trainer), and that the entries keep a fixed order even when the Settings tabs list is reordered.
 */
package com.jallafen.android.common.adapters;

import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.services.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void messagesEntryDependsOnTheKindOfUser() {
        // Premium alex (assigned trainer) is in MenuFragmentTest, premium sam (none) below.
        ApiServer.setPremium(2, true);
        // With premium set for user 2, the trainer account ends the menu with "Messages" while
        // alex ends it with "Activity".
        assertEquals("Messages", lastEntryAs("tara@example.com", "trainer123"));
        assertEquals("Activity", lastEntryAs("alex@example.com", "password1"));
    }

    @Test
    public void entriesKeepTheirOwnOrderWhateverTheTabsOrder() {
        ApiServer.setPremium(4, true);
        // The test expects signIn to return null; any other value fails the test before the
        // adapter is built.
        assertNull(TestApp.signIn("sam@example.com", "password2"));
        List<String> tabs = Settings.getInstance().getTabs();
        // The tabs list is changed in place into a different order; the adapter's entries are
        // still expected in their own order, headed by "Navigation".
        tabs.clear();
        tabs.addAll(Arrays.asList("settings", "messages", "activity", "groups", "plans", "exercises"));
        assertEquals(Arrays.asList("Navigation", "Exercises", "Plans", "Groups", "Activity", "Ask a Trainer", "Settings"),
                TestApp.items(new MenuAdapter()));
    }

    /**
     * Signs in, builds a new adapter for that user and returns the text of its final entry.
     */
    private static String lastEntryAs(String email, String password) {
        assertNull(TestApp.signIn(email, password));
        List<String> entries = TestApp.items(new MenuAdapter());
        return entries.get(entries.size() - 1);
    }
}
