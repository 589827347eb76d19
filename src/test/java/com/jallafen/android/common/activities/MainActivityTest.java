/*
 * Robolectric tests of MainActivity, each launched through AppHost after setUp calls
 * TestApp.reset(). Four tests cover the first launch (drawer, a menu of four entries, the
 * dashboard, the "Guest" name, the drawer toggle, the bound sync service and the network
 * receiver), the routing of ACTION_VIEW links and "notificationUrl" extras to exercise, plan and
 * web screens, a touch that moves focus away from a text field, and the order in which back
 * presses are handled. The test of the back press order uses the nested HoldingScreen as a screen
 * that consumes one back press.
 */
package com.jallafen.android.common.activities;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fuzz.android.activities.BackstackHandler;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.adapters.MenuAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.utils.StaticPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppHost;

import static com.jallafen.android.common.TestApp.content;
import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of the links the tests send; a notificationUrl given only as a path, such as
     * "/groups/3", is expected to reach the WebFragment as WEB plus that path in its "Url"
     * argument.
     */
    private static final String WEB = "http://127.0.0.1:18080";

    @Before
    public void setUp() {
        // Runs before each test; the first test relies on the state it leaves, since it expects
        // nobody signed in and the name "Guest".
        TestApp.reset();
    }

    @Test
    public void launcherStartShowsMenuDashboardAndGuest() {
        // No intent is given, so the content is expected to start on the dashboard with its
        // tag_dashboard tag.
        MainActivity activity = AppHost.launch(null).get();
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.MenuView);
        assertTrue(menu instanceof MenuFragment);
        ListView entries = (ListView) activity.findViewById(R.id.menuListView);
        assertTrue(entries.getAdapter() instanceof MenuAdapter);
        assertEquals(4, entries.getCount());
        Fragment dashboard = content(activity);
        assertTrue(dashboard instanceof DashboardParentFragment && dashboard.isVisible());
        assertEquals(activity.getString(R.string.tag_dashboard), dashboard.getTag());
        assertEquals("Guest", text(activity.findViewById(R.id.userName)));

        // The action bar's toggle opens the drawer, and the activity hears of it.
        assertEquals("Activity", activity.getActionBar().getTitle());
        // On the dashboard the toggle shows the drawer indicator, so home opens the drawer; on a
        // web screen opened from a notification it is off and home acts as back instead.
        assertTrue(activity.getDrawerLayoutModule().getToggle().isDrawerIndicatorEnabled());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppHost.settle();
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.START));
        assertTrue(activity.isDrawerOpen());
        // While the drawer is open, the title changes from "Activity" to the app_name_long string.
        assertEquals(activity.getString(R.string.app_name_long), activity.getActionBar().getTitle());

        // Sync service bound and started (its first sync stored the server's time), receiver on.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        final String lastModified = activity.getString(R.string.pref_last_modified);
        // The stored value defaults to 0, so any positive value shows that a first sync has
        // finished and written the server's time.
        TestApp.idleUntil(() -> StaticPrefs.getLong(lastModified, 0) > 0);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
                .contains(NetworkReceiver.getSharedReceiver()));
    }

    @Test
    public void linksAndNotificationsOpenTheirScreens() {
        // The query string is not part of the slug: "/exercises/back-squat?ref=mail" gives
        // "back-squat".
        ActivityController<MainActivity> controller = AppHost.launch(view(WEB + "/exercises/back-squat?ref=mail"));
        final MainActivity activity = controller.get();
        assertTrue(content(activity) instanceof ExerciseFragment);
        assertEquals("back-squat", content(activity).getArguments().getString("exerciseSlug"));
        // The name is filled in after the screen opens, so the assertion passes only once the text
        // reads "Back Squat".
        TestApp.idleUntil(() -> "Back Squat".equals(text(activity.findViewById(R.id.nameTextView))));

        // A new intent reaches the running activity; the trailing slash of the URL does not end up
        // in the "planIdOrSlug" argument.
        controller.newIntent(new Intent().putExtra("notificationUrl", WEB + "/workout-plans/starter-strength/"));
        AppHost.settle();
        assertTrue(content(activity) instanceof PlanFragment);
        assertEquals("starter-strength", content(activity).getArguments().getString("planIdOrSlug"));
        TestApp.idleUntil(() -> text(activity.findViewById(R.id.descriptionTextView)).startsWith("Three full-body days"));

        // A bare path is completed with WEB and opened in a WebFragment that shows a back control.
        controller.newIntent(new Intent().putExtra("notificationUrl", "/groups/3"));
        AppHost.settle();
        Bundle args = content(activity).getArguments();
        assertTrue(content(activity) instanceof WebFragment);
        assertEquals(WEB + "/groups/3", args.getString("Url"));
        assertTrue(args.getBoolean("ShowBack"));

        // A view link also replaces the screen of an activity that is already running.
        controller.newIntent(view(WEB + "/exercises/push-up"));
        AppHost.settle();
        assertEquals("push-up", content(activity).getArguments().getString("exerciseSlug"));

        // Links the app has no screen for leave the current one, and start on the dashboard.
        controller.newIntent(view(WEB + "/about/team"));
        controller.newIntent(new Intent().putExtra("notificationUrl", "/inbox"));
        AppHost.settle();
        // Neither "/about/team" nor "/inbox" changed the screen, so the push-up exercise is still
        // shown.
        assertEquals("push-up", content(activity).getArguments().getString("exerciseSlug"));
        assertTrue(content(AppHost.launch(view(WEB + "/about/team")).get()) instanceof DashboardParentFragment);
        // A groups page of another host is not opened inside the app.
        assertTrue(content(AppHost.launch(view("http://pages.example.org/groups/3")).get()) instanceof DashboardParentFragment);
    }

    @Test
    public void aTouchThatTakesTheFocusFromATextFieldIsDispatched() {
        MainActivity activity = AppHost.launch(null).get();
        // The field is added to the ContentView container, so the touch below goes through the
        // activity's own view tree.
        EditText field = new EditText(activity);
        ((ViewGroup) activity.findViewById(R.id.ContentView)).addView(field);
        AppHost.settle();
        // Robolectric's activity reports as its focus only the view it is told of.
        assertTrue(field.requestFocus());
        shadowOf(activity).setCurrentFocus(field);
        // The listener takes the focus from the field on the touch itself and consumes it, so
        // dispatchTouchEvent returns true only if the event still reaches the field after the
        // focus has gone.
        field.setOnTouchListener((v, e) -> {
            v.clearFocus();
            shadowOf(activity).setCurrentFocus(null);
            return true;
        });
        int[] at = new int[2];
        // The touch lands 5 px inside the field's top left corner, in window coordinates, so it
        // hits the field and not the container.
        field.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0)));
        assertFalse(field.isFocused());
    }

    @Test
    public void backAsksHandlersThenBackStackThenDashboard() {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        // The HoldingScreen goes into ContentView under the tag "holding"; the notification below
        // then opens a WebFragment over it.
        activity.getDrawerLayoutModule().replaceFragment(HoldingScreen.class, null, false, R.id.ContentView, "holding");
        AppHost.settle();
        controller.newIntent(new Intent().putExtra("notificationUrl", "/groups/1"));
        AppHost.settle();
        assertTrue(content(activity) instanceof WebFragment);

        // Home is a back caret on this screen: it pops the back stack past the hidden handler.
        assertFalse(activity.getDrawerLayoutModule().getToggle().isDrawerIndicatorEnabled());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppHost.settle();
        HoldingScreen holding = (HoldingScreen) content(activity);
        // Home popped the WebFragment without asking HoldingScreen, which has still seen no back
        // press.
        assertEquals(0, holding.backs);

        // The first back press goes to the handler, which returns true (backs becomes 1), so the
        // screen stays.
        activity.onBackPressed();
        AppHost.settle();
        assertEquals(1, holding.backs);
        assertTrue(content(activity) == holding);

        // The second press gets false from the handler (backs becomes 2), and the activity falls
        // back to the dashboard rather than finishing.
        activity.onBackPressed();
        AppHost.settle();
        assertTrue(content(activity) instanceof DashboardParentFragment);
        assertFalse(activity.isFinishing());

        // Back on the dashboard, with nothing left to go back to, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A screen that keeps the first back press for itself. */
    public static class HoldingScreen extends AppFragment implements BackstackHandler {
        /**
         * Number of back presses this screen has been asked about.
         */
        int backs;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A plain empty layout is enough, since only the back handling is tested.
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public boolean onBackPressed() {
            // Pre-increment makes the first call see 1 and return true; every later call sees 2 or
            // more and returns false.
            return ++backs == 1;
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the URL, the kind a link from outside the app delivers.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
