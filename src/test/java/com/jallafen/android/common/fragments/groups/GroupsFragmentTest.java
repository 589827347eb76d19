/*
 * Tests the public groups list and the my-groups screen behind its header row. It covers the
 * loading, content, error and empty panels, a delayed search, and the page each group row opens.
 * Rows are clicked on the wrapped list, where position 0 is the header and adapter item n sits at
 * position n + 1. A group row opens a WebFragment whose Url argument openRow returns. view and
 * panel always look in the current content fragment, so they follow each navigation.
 */
package com.jallafen.android.common.fragments.groups;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;
import host.AppHost;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.jallafen.android.common.TestApp.content;
import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void publicGroupsSearchAndMyGroups() {
        // A public, non-premium group with no members, so it shows in the public list.
        ApiServer.data().getJSONArray("groups").add(JSON.parseObject(
                "{id:4,name:'Trail Walkers',description:'Weekend hikes.',premium:false,public:true,owner_id:2,member_ids:[]}"));
        TestApp.signIn("alex@example.com", "password1");
        activity = AppHost.launch(null).get();
        ((ListView) activity.findViewById(R.id.menuListView)).performItemClick(null, 2, 2); // Groups
        // Running the transaction at once shows the screen before its groups load, when the
        // loading panel is still visible.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(activity) instanceof GroupsFragment);
        assertEquals(View.VISIBLE, panel(R.id.loadingPanelView));

        // Public groups without the premium one.
        ListAdapter groups = loaded(2);
        assertEquals("Morning Runners", ((Group) groups.getItem(0)).getName());
        assertEquals("Trail Walkers", ((Group) groups.getItem(1)).getName());

        // The search filters once typing has paused.
        ((SearchView) TestApp.menu(activity).findItem(R.id.search).getActionView()).setQuery(" TRAIL", false);
        AppHost.settle(1);
        // One settle after typing the list is not yet filtered; it is filtered after three more.
        assertEquals(2, groups.getCount());
        AppHost.settle(3);
        assertEquals(1, groups.getCount());
        // Position 1 is the only remaining group, since position 0 is the header.
        assertEquals("http://127.0.0.1:18080/groups/4", openRow(1));

        // The header row opens my groups, premium ones included.
        activity.onBackPressed();
        AppHost.settle(2);
        openRow(0);
        assertTrue(content(activity) instanceof MyGroupsFragment);
        // Three items here; position 2 on the wrapped list is item 1, which opens the page of
        // group 3.
        assertEquals("Strength Club", ((Group) loaded(3).getItem(1)).getName());
        assertEquals("http://127.0.0.1:18080/groups/3", openRow(2));
    }

    @Test
    public void myGroupsShowErrorAndEmptyPanels() {
        // No one signs in, so loading my groups fails and the error panel shows.
        activity = AppHost.launch(null).get();
        ((ListView) activity.findViewById(R.id.menuListView)).performItemClick(null, 2, 2); // Groups
        AppHost.settle(2);
        // Signed out, the public list holds one group.
        loaded(1);
        openRow(0);
        TestApp.idleUntil(() -> panel(R.id.errorPanelView) == View.VISIBLE);
        assertEquals("Failed to Load Groups", text(view(R.id.errorTextView)));
        assertEquals(View.GONE, panel(R.id.contentPanelView));

        // A different user signs in before going back; their my-groups screen loads with no groups
        // and shows the empty panel.
        TestApp.signIn("coach@example.com", "coach123");
        activity.onBackPressed();
        AppHost.settle(2);
        loaded(1);
        openRow(0);
        TestApp.idleUntil(() -> panel(R.id.emptyPanelView) == View.VISIBLE);
        assertEquals("No Groups Found", text(view(R.id.emptyTextView)));
    }

    private ListAdapter loaded(int count) {
        // Waits for both the content panel and the exact item count.
        TestApp.idleUntil(() -> panel(R.id.contentPanelView) == View.VISIBLE && list().getAdapter().getCount() == count);
        return list().getAdapter();
    }

    /** Taps a row of the list; returns the Url the opened screen was given, if any. */
    private String openRow(int position) {
        list().getWrappedList().performItemClick(null, position, position);
        AppHost.settle(2);
        // null when the tap did not open a WebFragment, as with the header row.
        return content(activity) instanceof WebFragment ? content(activity).getArguments().getString("Url") : null;
    }

    private StickyListHeadersListView list() {
        return (StickyListHeadersListView) view(R.id.contentListView);
    }

    private int panel(int id) {
        return view(id).getVisibility();
    }

    private View view(int id) {
        return content(activity).getView().findViewById(id);
    }
}
