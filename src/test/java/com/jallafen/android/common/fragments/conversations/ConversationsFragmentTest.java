/*
 * Tests the conversations list and the single conversation screen. It covers ordering, the details
 * shown, commenting and deletes from both places, each behind a confirmation dialog. The second
 * test leaves screens while requests or deletes are still pending. It expects the app to end on
 * the right screen afterwards. Assertions read the stub server's conversations array through
 * conversation(n), which is 1-based. A delete shows up as the user's id added to deleted_by, and
 * the entry stays in the array.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import apistub.ApiServer;
import host.AppHost;

import static com.jallafen.android.common.TestApp.content;
import static com.jallafen.android.common.TestApp.row;
import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void listOpenReplyAndDelete() {
        // A second conversation, id 2, with later timestamps than conversation 1, so it is listed
        // first; it lands at array index 1, which conversation(2) reads.
        ApiServer.data().getJSONArray("conversations").add(JSON.parseObject("{id:2,subject:'Meal plan',participants:[3,2],"
                + "deleted_by:[],created_at:1500100000,updated_at:1500100000,messages:[{id:3,sender_id:3,body:'What to eat?'}]}"));
        ApiServer.setPremium(3, true);
        TestApp.signIn("alex@example.com", "password1");
        activity = AppHost.launch(null).get();
        ListView menu = (ListView) activity.findViewById(R.id.menuListView);
        menu.performItemClick(null, 4, 4); // Messages
        AppHost.settle(2);

        // The list, newest first, with the trainer's name.
        ListView list = (ListView) content(activity).getView().findViewById(R.id.listView);
        // Names are filled in after the rows appear, so the wait covers both the row count and the
        // trainer name on row 1.
        TestApp.idleUntil(() -> list.getCount() == 2 && "Tara Trainer".equals(text(row(list, 1).findViewById(R.id.nameTextView))));
        assertEquals("Meal plan", text(row(list, 0).findViewById(R.id.subjectTextView)));
        // Row 1 is the older conversation, id 1.
        row(list, 1).performClick();
        AppHost.settle(2);

        // The conversation: subject, date, body, then the replies.
        View screen = content(activity).getView();
        ListView replies = (ListView) screen.findViewById(R.id.listView);
        TestApp.idleUntil(() -> replies.getCount() == 1);
        assertEquals("Squat depth", text(screen.findViewById(R.id.subjectTextView)));
        // The date is created_at in seconds times 1000, printed as MM/dd/yy with the default
        // locale and time zone.
        assertEquals(new SimpleDateFormat("MM/dd/yy").format(new Date(1500000000000L)), text(screen.findViewById(R.id.dateTextView)));
        assertEquals("Am I going deep enough on squats?", text(screen.findViewById(R.id.bodyTextView)));
        assertEquals("Send me a video from the side and I will check.", text(row(replies, 0).findViewById(R.id.bodyTextView)));
        assertEquals("Tara Trainer", text(row(replies, 0).findViewById(R.id.nameTextView)));

        // An empty comment is refused; a comment is sent and the replies reload.
        screen.findViewById(R.id.commentButtonView).performClick();
        assertEquals(activity.getString(R.string.alert_no_comment), ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.commentTextView)).setText("Video sent.");
        screen.findViewById(R.id.commentButtonView).performClick();
        TestApp.idleUntil(() -> ((ListView) screen.findViewById(R.id.listView)).getCount() == 2);
        // The comment is appended to conversation 1 as its third message (index 2), after the
        // opening body and the existing reply.
        assertEquals("Video sent.", conversation(1).getJSONArray("messages").getJSONObject(2).getString("body"));
        // The comment field is cleared once the comment is sent.
        assertEquals("", text(screen.findViewById(R.id.commentTextView)));

        // Delete from the conversation, after the question.
        TestApp.clickMenuItem(activity, R.id.delete);
        // Nothing is deleted until the dialog's positive button is clicked.
        confirm();
        TestApp.idleUntil(() -> content(activity) instanceof ConversationsFragment);
        // Deleting marks the conversation as deleted by user 3 and leaves it in the stub data; the
        // list then shows one conversation.
        assertEquals("[3]", conversation(1).getString("deleted_by"));
        ListView left = (ListView) content(activity).getView().findViewById(R.id.listView);
        TestApp.idleUntil(() -> left.getCount() == 1);

        // Delete from the list, after the question.
        row(left, 0).findViewById(R.id.deleteButton).performClick();
        confirm();
        TestApp.idleUntil(() -> left.getCount() == 0);
        assertEquals("[3]", conversation(2).getString("deleted_by"));
        // With no conversations left, the empty view is shown.
        assertEquals(View.VISIBLE, content(activity).getView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void leavingBeforeAPendingStepEnds() {
        ApiServer.setPremium(3, true);
        TestApp.signIn("alex@example.com", "password1");
        activity = AppHost.launch(null).get();

        // Opened with a conversation id and left before the conversation opens.
        Bundle args = new Bundle();
        // A conversationId argument makes the list open that conversation; one settle later the
        // screen is left before it opens.
        args.putLong("conversationId", 1);
        activity.getDrawerLayoutModule().replaceFragment(ConversationsFragment.class, args, false, R.id.ContentView, "list");
        AppHost.settle(1);
        leave();
        // Back from the half-open list returns to the dashboard.
        assertTrue(content(activity) instanceof DashboardParentFragment);

        // A delete from the list, then one from the conversation, fails after the user left.
        ListView list = messages();
        // Changed in the stub data after the list has loaded, so the row still shows while the
        // stored conversation already lists user 3 in deleted_by.
        conversation(1).getJSONArray("deleted_by").add(3);
        row(list, 0).findViewById(R.id.deleteButton).performClick();
        // Confirmed without settling, so the delete is still pending when leave() runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave();
        // Cleared so the list loaded by messages() shows the conversation again.
        conversation(1).getJSONArray("deleted_by").clear();
        row(messages(), 0).performClick();
        AppHost.settle(2);
        conversation(1).getJSONArray("deleted_by").add(3);
        TestApp.clickMenuItem(activity, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave();
        // Back from the conversation ends on the list, even with its delete left pending.
        assertTrue(content(activity) instanceof ConversationsFragment);
    }

    /** Messages from the menu; its list once loaded. */
    private ListView messages() {
        ((ListView) activity.findViewById(R.id.menuListView)).performItemClick(null, 4, 4);
        // Position 4 of the menu is Messages when user 3 is premium and signed in.
        AppHost.settle(2);
        ListView list = (ListView) content(activity).getView().findViewById(R.id.listView);
        TestApp.idleUntil(() -> list.getCount() == 1);
        return list;
    }

    /** Back, before anything pending is let run; then lets it run. */
    private void leave() {
        activity.onBackPressed();
        // Runs the back transaction at once, so whatever was pending finishes only after the
        // screen has gone.
        activity.getSupportFragmentManager().executePendingTransactions();
        AppHost.settle(8);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(2);
    }

    /**
     * index is 1-based: conversation(1) is array entry 0, id 1 in these tests.
     */
    private static JSONObject conversation(int index) {
        return ApiServer.data().getJSONArray("conversations").getJSONObject(index - 1);
    }
}
