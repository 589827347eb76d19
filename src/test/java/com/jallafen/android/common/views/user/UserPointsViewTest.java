/*
 * Checks the dashboard's points view for a guest and then for a signed-in user. It looks at the
 * names, the visibility of the points line and progress bar, and the profile image's bitmap width.
 * The server data is changed before sign-in, and a pause and resume of the activity makes the view
 * reload.
 */
package com.jallafen.android.common.views.user;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import apistub.ApiServer;
import host.AppHost;

import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserPointsViewTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void dashboardShowsTheGuestThenTheSignedInUser() {
        ActivityController<MainActivity> controller = AppHost.launch(null);
        final UserPointsView view = (UserPointsView) controller.get().findViewById(R.id.userPointsView);
        // The instanceof check comes first so imageWidth never casts a drawable that is not yet a
        // bitmap; a 64-pixel bitmap is what the guest shows.
        TestApp.idleUntil(() -> view.getImage().getDrawable() instanceof BitmapDrawable && imageWidth(view) == 64);
        assertEquals("Guest", text(view.getUserName()));
        assertEquals(View.GONE, view.getPointsForUser().getVisibility());
        assertEquals(View.GONE, view.getProgressUserPoints().getVisibility());

        // Alex (2,350 points: level 3, 650 to go) with a profile picture (48 px, shown at 60).
        JSONObject alex = ApiServer.data().getJSONArray("users").getJSONObject(2);
        // The third user's record points at a local drawable file through a file URI, so the image
        // load reads from disk.
        alex.put("profile_image", new File("src/main/res/drawable/ic_menu.png").toURI().toString());
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        // The pause and resume are what make the view pick up the signed-in user.
        controller.pause().resume();
        TestApp.idleUntil(() -> view.getProgressUserPoints().getProgress() == 350 && imageWidth(view) == 60);
        assertEquals("alexlifts", text(view.getUserName()));
        assertEquals("650 Points to Level 4", text(view.getPointsForUser()));
        assertEquals(View.VISIBLE, view.getPointsForUser().getVisibility());
        assertEquals(View.VISIBLE, view.getProgressUserPoints().getVisibility());
    }

    private static int imageWidth(UserPointsView view) {
        // This throws ClassCastException unless the drawable is a BitmapDrawable, so callers check
        // first.
        return ((BitmapDrawable) view.getImage().getDrawable()).getBitmap().getWidth();
    }
}
