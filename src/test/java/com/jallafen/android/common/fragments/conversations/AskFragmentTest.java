/*
 * Tests the screen that composes a new conversation, reached from the ask action item of Messages.
 * Its form is a three-row ListView: recipient, subject and body. Submitting checks the rows in
 * that order, one toast at a time. A trainer picks the recipient through a SelectFragment, while a
 * client's trainer is filled in. The stub server's last stored conversation shows what was sent.
 * openAsk leads to loaded, then type and submit fill and send the form, and last reads the result.
 */
package com.jallafen.android.common.fragments.conversations;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.SelectFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import host.AppHost;

import static com.jallafen.android.common.TestApp.content;
import static com.jallafen.android.common.TestApp.row;
import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AskFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void trainerPicksAGroupAndSends() {
        // User 2 signs in here; in the stored participants the sender's id comes first.
        ListView form = openAsk(2, "tara@example.com", "trainer123");
        // On the empty form the first failing check is the recipient.
        submit(R.string.alert_no_recipient);

        // Tapping the recipient row's label opens the picker screen.
        row(form, 0).findViewById(R.id.labelTextView).performClick();
        AppHost.settle(2);
        assertTrue(content(activity) instanceof SelectFragment);
        ListView options = (ListView) content(activity).getView();
        // Clients and groups to pick from (premium groups left out).
        assertEquals(3, options.getCount());
        assertEquals("Alex Morgan", options.getItemAtPosition(0));
        assertEquals("Morning Runners (All Members)", options.getItemAtPosition(1));
        assertEquals("Tara's Clients (All Members)", options.getItemAtPosition(2));
        // Position 1 picks the first group; a null view is enough for the click.
        options.performItemClick(null, 1, 1);
        AppHost.settle(2);

        // After the picker closes, the form is looked up again from the current content view
        // rather than reusing the earlier reference.
        form = loaded();
        assertEquals("Morning Runners (All Members)", text(row(form, 0).findViewById(R.id.labelTextView)));
        // With a recipient set, the next check that fails is the subject, and then the body.
        submit(R.string.alert_no_subject);
        type(form, 1, "Saturday run");
        submit(R.string.alert_no_body);
        type(form, 2, "Meet at 7.");
        // 0 means no toast: the message goes out and the helper waits for the conversations list.
        submit(0);
        // The newest conversation is appended last in the stub data, so last() is the one just
        // sent.
        JSONObject sent = last();
        assertEquals("Saturday run", sent.getString("subject"));
        // Participants come back as a JSON array string: the sender 2, then the ids the picked
        // group gives.
        assertEquals("[2,3,4]", sent.getString("participants"));
        assertEquals("Meet at 7.", sent.getJSONArray("messages").getJSONObject(0).getString("body"));
    }

    @Test
    public void clientWritesToTheirTrainer() {
        ListView form = openAsk(3, "alex@example.com", "password1");
        // For a client the recipient row already holds their trainer, so the form goes straight to
        // subject and body.
        assertEquals("Tara Trainer", text(row(form, 0).findViewById(R.id.labelTextView)));
        type(form, 1, "Deload week?");
        type(form, 2, "Should I deload?");
        submit(0);
        // The client's own id 3 leads, followed by the trainer's id 2.
        assertEquals("[3,2]", last().getString("participants"));
    }

    @Test
    public void submitOrLeaveBeforeTheFormIsBuilt() {
        // Unlike openAsk, this test idles the main looper once instead of calling loaded(), so the
        // form rows are not built yet when submit is clicked.
        ApiServer.setPremium(3, true);
        TestApp.signIn("alex@example.com", "password1");
        activity = AppHost.launch(null).get();
        ((ListView) activity.findViewById(R.id.menuListView)).performItemClick(null, 4, 4); // Messages
        AppHost.settle(2);
        ((RoboMenuItem) TestApp.menu(activity).findItem(R.id.ask)).click();
        // Only the main looper is idled here, so the recipients request is still pending.
        shadowOf(getMainLooper()).idle();
        assertTrue(content(activity) instanceof AskFragment);
        // Cleared so the assertion reads the toast from this click, not an earlier one.
        ShadowToast.reset();
        ((RoboMenuItem) TestApp.menu(activity).findItem(R.id.submit)).click();
        // With no rows built yet, the toast reports a missing subject rather than a missing
        // recipient.
        assertEquals(activity.getString(R.string.alert_no_subject), ShadowToast.getTextOfLatestToast());

        // Left before the recipients arrive: they land on a screen that has gone.
        activity.onBackPressed();
        // Lets the pending recipients arrive after the form has been left; the test then expects
        // the conversations list to be showing.
        AppHost.settle(10);
        assertTrue(content(activity) instanceof ConversationsFragment);
    }

    /** Signs in a premium user, opens Messages from the menu and its ask item; returns the loaded form. */
    private ListView openAsk(long userId, String email, String password) {
        // Premium is set before sign-in and launch, as in the menu tests, so Messages is in the
        // menu at position 4.
        ApiServer.setPremium(userId, true);
        TestApp.signIn(email, password);
        activity = AppHost.launch(null).get();
        ((ListView) activity.findViewById(R.id.menuListView)).performItemClick(null, 4, 4); // Messages
        AppHost.settle(2);
        TestApp.clickMenuItem(activity, R.id.ask);
        assertTrue(content(activity) instanceof AskFragment);
        return loaded();
    }

    private ListView loaded() {
        ListView form = (ListView) content(activity).getView().findViewById(R.id.listView);
        // Waits for all three rows and for the adapter to stop loading, since the recipient row is
        // filled in asynchronously.
        TestApp.idleUntil(() -> form.getCount() == 3 && !((ScreenDataSourceAdapter) form.getAdapter()).isLoading());
        AppHost.settle(2);
        return form;
    }

    /** Submits; expects the toast of that text (0: none, the message goes out and the screen goes back). */
    private void submit(int toast) {
        ShadowToast.reset();
        TestApp.clickMenuItem(activity, R.id.submit);
        // A non-zero id is a string resource whose text must be the latest toast.
        if (toast != 0) {
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        } else {
            TestApp.idleUntil(() -> content(activity) instanceof ConversationsFragment);
        }
    }

    /**
     * Assumes at least one conversation exists; it returns the entry at index size - 1.
     */
    private static JSONObject last() {
        JSONArray all = ApiServer.data().getJSONArray("conversations");
        return all.getJSONObject(all.size() - 1);
    }

    /**
     * Writes into the row's inputEditText; row 1 is the subject and row 2 the body.
     */
    private static void type(ListView form, int position, String text) {
        ((TextView) row(form, position).findViewById(R.id.inputEditText)).setText(text);
    }
}
