/*
 * Robolectric tests of the drawer menu in MainActivity. They check which entries it lists signed
 * out, signed in and after a settings change, and which content screen each entry opens. They also
 * check the notifications list that the ShowNotification launch extra opens in place of the menu.
 * Each test starts from TestApp.reset() and launches through AppHost. Rows are read with texts,
 * and tap reopens the drawer before every click, so taps can be chained.
 */
package com.jallafen.android.common.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;
import host.AppHost;

import static com.jallafen.android.common.TestApp.content;
import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    /**
     * Assigned by each test after launch; tap reads it, so it must be set before the first tap.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before each test, so neither test starts from the sign-in, premium flag or settings
        // that the other one changed.
        TestApp.reset();
    }

    @Test
    public void entriesFollowUserAndSettingsAndOpenTheirScreens() throws Exception {
        // Premium is set for user 3 before launch, yet the signed-out menu has no Messages entry;
        // it appears only after the sign-in below.
        ApiServer.setPremium(3, true);
        activity = AppHost.launch(null).get();
        ListView menu = (ListView) activity.findViewById(R.id.menuListView);
        // The first child is the NAVIGATION header, so entry positions count it: Exercises is
        // position 1.
        assertEquals(Arrays.asList("NAVIGATION", "Exercises", "Groups", "Activity"), texts(menu));

        // signIn is expected to return null here; the menu only shows the new Messages entry after
        // settling.
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        AppHost.settle();
        assertEquals(Arrays.asList("NAVIGATION", "Exercises", "Groups", "Activity", "Messages"), texts(menu));

        // New settings: a plans tab, and groups called teams.
        Settings.getInstance().getTabs().add("plans");
        // mTerms is private in Settings.I18n, so it is read by reflection; without setAccessible
        // the get below throws IllegalAccessException.
        Field terms = Settings.I18n.class.getDeclaredField("mTerms");
        terms.setAccessible(true);
        JSONObject group = new JSONObject();
        // An entry for key group with form other; the next assertions show the Groups label
        // becoming Teams.
        group.put("other", "Teams");
        ((JSONObject) terms.get(Settings.getInstance().getI18n())).put("group", group);
        // Editing the settings objects alone changes nothing on screen; the menu is rebuilt once
        // this changed event is triggered and the host settles.
        Messenger.getInstance().trigger("services::settings::changed");
        AppHost.settle();
        // Plans lands after Exercises, which moves Teams to position 3, Activity to 4 and Messages
        // to 5; the taps below use these positions.
        assertEquals(Arrays.asList("NAVIGATION", "Exercises", "Plans", "Teams", "Activity", "Messages"), texts(menu));

        // Position 5 is Messages: it opens the conversations list, sets the action bar title and
        // closes the drawer.
        assertTrue(tap(menu, 5) instanceof ConversationsFragment);
        assertEquals("Messages", activity.getActionBar().getTitle());
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        // Position 3 (Teams) opens the groups screen, recognised by its fragment tag.
        assertEquals(activity.getString(R.string.tag_groups), tap(menu, 3).getTag());
        assertTrue(content(activity) instanceof GroupsFragment);
        // Plans has no screen here: the tap changes nothing.
        assertTrue(tap(menu, 2) instanceof GroupsFragment);
        // Position 4, Activity, opens the dashboard.
        assertTrue(tap(menu, 4) instanceof DashboardParentFragment);
    }

    @Test
    public void showNotificationOpensTheNotificationsList() {
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        // Signed in before launch, so the notifications request can be made as soon as the
        // activity starts with the extra.
        activity = AppHost.launch(new Intent().putExtra("ShowNotification", true)).get();
        final ListView notifications = (ListView) activity.findViewById(R.id.notificationsListView);
        // The notifications arrive asynchronously; waiting for both rows keeps the assertions
        // below from reading an empty list.
        TestApp.idleUntil(() -> notifications.getCount() == 2);
        AppHost.settle();
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        // While the notifications list shows, the menu list is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.menuListView).getVisibility());
        assertEquals(Arrays.asList("Tara replied to your message.", "You earned a new badge."), texts(notifications));

        // The next opening of the drawer shows the menu again.
        activity.getDrawerLayout().closeDrawer(Gravity.START, false);
        // Both drawer moves skip animation (false), so the state is read right after settling.
        activity.getDrawerLayout().openDrawer(Gravity.START, false);
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuListView).getVisibility());
        assertEquals(View.GONE, notifications.getVisibility());
    }

    /**
     * Opens the drawer first because a tap closes it. It clicks the laid-out child at that
     * position, using the position as the id too, and returns the content fragment after settling.
     */
    private Fragment tap(ListView menu, int position) {
        activity.getDrawerLayout().openDrawer(Gravity.START, false);
        AppHost.settle();
        // getChildAt needs the row to be laid out as a child; the menu is short enough for all of
        // its rows to be.
        menu.performItemClick(menu.getChildAt(position), position, position);
        AppHost.settle();
        return content(activity);
    }

    /**
     * Reads only the laid-out children, not the adapter count, so the result is what is on screen.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i)));
        }
        return texts;
    }
}
