package com.jallafen.android.common.adapters;

import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.services.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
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
        assertEquals("Activity", lastEntry());
        ApiServer.setPremium(2, true);
        ApiServer.setPremium(3, true);
        ApiServer.setPremium(4, true);
        assertEquals("Ask a Trainer", lastEntryAs("sam@example.com", "password2"));
        assertEquals("Messages", lastEntryAs("alex@example.com", "password1"));
        assertEquals("Messages", lastEntryAs("tara@example.com", "trainer123"));
        ApiServer.setPremium(3, false);
        assertEquals("Activity", lastEntryAs("alex@example.com", "password1"));
        ApiServer.setPremium(2, false);
        assertEquals("Activity", lastEntryAs("tara@example.com", "trainer123"));
    }

    @Test
    public void entriesKeepTheirOwnOrderWhateverTheTabsOrder() {
        ApiServer.setPremium(4, true);
        assertNull(TestApp.signIn("sam@example.com", "password2"));
        List<String> tabs = Settings.getInstance().getTabs();
        tabs.clear();
        tabs.addAll(Arrays.asList("settings", "messages", "activity", "groups", "plans", "exercises"));
        assertEquals(Arrays.asList("Navigation", "Exercises", "Plans", "Groups", "Activity", "Ask a Trainer", "Settings"),
                entries(new MenuAdapter()));
    }

    private static String lastEntryAs(String email, String password) {
        assertNull(TestApp.signIn(email, password));
        return lastEntry();
    }

    private static String lastEntry() {
        List<String> entries = entries(new MenuAdapter());
        return entries.get(entries.size() - 1);
    }

    private static List<String> entries(MenuAdapter adapter) {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i));
        }
        return entries;
    }
}
