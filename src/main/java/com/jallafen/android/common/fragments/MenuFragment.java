package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.MenuAdapter;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseRecentFragment;
import com.jallafen.android.common.fragments.groups.GroupsFragment;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu: MenuAdapter's entries, each opening its screen in the content area, and the
 * user's notifications list in their place when asked for.
 */
public class MenuFragment extends AppFragment {

    @PIView private ListView menuListView;
    @PIView private ListView notificationsListView;

    private MenuAdapter menuAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content screens own the action bar's items.
        setHasOptionsMenu(false);
        mLayout = R.layout.fragment_menu;
    }

    @PIMethod
    private void setupMenuListView(ListView listView) {
        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter();
        }
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(menuAdapter.getItem(position));
            }
        });
    }

    /**
     * Opens the screen of a menu entry as the new root of the content area. Entries without a
     * screen (the header, plans, settings) do nothing.
     */
    private void openEntry(String entry) {
        if (entry.equals("Exercises")) {
            openScreen(ExerciseRecentFragment.class, getString(R.string.tag_exercise_recent));
        } else if (entry.equals("Groups")) {
            openScreen(GroupsFragment.class, getString(R.string.tag_groups));
        } else if (entry.equals(getString(R.string.menu_conversations_default))
                || entry.equals(getString(R.string.menu_conversations_trainer))) {
            openScreen(ConversationsFragment.class, getString(R.string.tag_conversations));
        } else if (entry.equals(getString(R.string.menu_activity))) {
            openScreen(DashboardParentFragment.class, getString(R.string.tag_dashboard));
        }
    }

    private void openScreen(Class screen, String tag) {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragment(screen, null, false, tag);
        // Closed without animation: the host never draws, so an animated close would not end.
        getMainActivity().getDrawerLayout().closeDrawer(Gravity.START, false);
    }

    /**
     * Shows the user's notifications in place of the menu entries until the drawer opens again.
     */
    public void showNotificationsList() {
        if (notificationsListView == null) {
            return;
        }
        menuListView.setVisibility(View.GONE);
        notificationsListView.setVisibility(View.VISIBLE);
        UserRequest.getUserNotifications(new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(List<NotificationObject> notifications) {
                if (notificationsListView == null) {
                    return;
                }
                List<String> texts = new ArrayList<>();
                if (notifications != null) {
                    for (NotificationObject notification : notifications) {
                        texts.add(notification.getMessage());
                    }
                }
                notificationsListView.setAdapter(new ArrayAdapter<>(notificationsListView.getContext(),
                        android.R.layout.simple_list_item_1, texts));
            }
        });
    }

    /**
     * The drawer opened (true): the menu entries show again.
     */
    @Override
    public void actionBarForFragment(boolean drawerOpen) {
        if (drawerOpen && menuListView != null) {
            menuListView.setVisibility(View.VISIBLE);
            notificationsListView.setVisibility(View.GONE);
        }
    }
}
