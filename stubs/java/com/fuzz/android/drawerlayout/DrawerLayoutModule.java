// Replacement for the com.fuzz.android toolkit's DrawerLayoutModule, written from this app's calls.
package com.fuzz.android.drawerlayout;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.fuzz.android.module.FuzzModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gives a FragmentActivity its drawer layout. In onCreate it sets the layout named
 * {@code activity_main}, loads the menu fragment named by the intent extras
 * {@code menu_fragment_load} / {@code menu_fragment_tag} into {@code MenuView} and the first
 * screen named by {@code fragment_load} / {@code $tag} / {@code fragment_extras} into
 * {@code ContentView}, and sets up the drawer toggle: the DrawerLayout with id
 * {@code intent_drawer_id}, icon {@code intent_drawer_icon_id}. The toggle hands the drawer's
 * events on to the activity when it is a {@link DrawerLayout.DrawerListener}.
 */
public class DrawerLayoutModule extends FuzzModule {

    /**
     * A screen shown in the drawer layout. The module keeps the ones the activity registers.
     */
    public interface ActionBarListener {

        /**
         * Tells the screen whether the drawer now covers it. The module calls this with false
         * on the visible registered screens when the drawer closes, so they restore their
         * action bar.
         */
        void actionBarForFragment(boolean drawerOpen);
    }

    private FragmentActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    private final List<WeakReference<ActionBarListener>> mCurrentFragments =
            new ArrayList<WeakReference<ActionBarListener>>();

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = (FragmentActivity) activity;
        Intent intent = activity.getIntent();
        Resources res = activity.getResources();
        int drawerId = intent.getIntExtra("intent_drawer_id", 0);
        String pkg = res.getResourcePackageName(drawerId);

        activity.setContentView(res.getIdentifier("activity_main", "layout", pkg));
        mDrawerLayout = (DrawerLayout) activity.findViewById(drawerId);
        mToggle = new ActionBarDrawerToggle(activity, mDrawerLayout,
                intent.getIntExtra("intent_drawer_icon_id", 0),
                res.getIdentifier("drawer_open", "string", pkg),
                res.getIdentifier("drawer_close", "string", pkg)) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (mActivity instanceof DrawerLayout.DrawerListener) {
                    ((DrawerLayout.DrawerListener) mActivity).onDrawerOpened(drawerView);
                }
                mActivity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (mActivity instanceof DrawerLayout.DrawerListener) {
                    ((DrawerLayout.DrawerListener) mActivity).onDrawerClosed(drawerView);
                }
                for (WeakReference<ActionBarListener> ref : getCurrentFragments()) {
                    ActionBarListener listener = ref.get();
                    if (listener instanceof Fragment && ((Fragment) listener).isVisible()) {
                        listener.actionBarForFragment(false);
                    }
                }
                mActivity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (mActivity instanceof DrawerLayout.DrawerListener) {
                    ((DrawerLayout.DrawerListener) mActivity).onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (mActivity instanceof DrawerLayout.DrawerListener) {
                    ((DrawerLayout.DrawerListener) mActivity).onDrawerStateChanged(newState);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mToggle);

        // A restored activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(res.getIdentifier("MenuView", "id", pkg),
                            Fragment.instantiate(activity, intent.getStringExtra("menu_fragment_load")),
                            intent.getStringExtra("menu_fragment_tag"))
                    .commit();
            String first = intent.getStringExtra("fragment_load");
            if (first != null) {
                replaceFragment(Fragment.instantiate(activity, first, intent.getBundleExtra("fragment_extras")),
                        false, res.getIdentifier("ContentView", "id", pkg), intent.getStringExtra("$tag"), false);
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        mToggle.syncState();
    }

    @Override
    public void onDestroy(Activity activity) {
        mCurrentFragments.clear();
    }

    /**
     * Shows a new instance of the fragment class, made with args, in the container, under tag.
     * With addToBackStack the transaction goes on the back stack under the same tag.
     */
    public void replaceFragment(Class<?> fragmentClass, Bundle args, boolean addToBackStack,
                                int containerId, String tag) {
        replaceFragment(Fragment.instantiate(mActivity, fragmentClass.getName(), args),
                addToBackStack, containerId, tag, false);
    }

    /**
     * Shows the fragment in the container, under tag. With addToBackStack the transaction goes
     * on the back stack under the same tag. Transitions are never animated, so animate changes
     * nothing.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, int containerId,
                                String tag, boolean animate) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /** Keeps a weak reference to a screen shown in the content area. */
    public void registerFragment(ActionBarListener fragment) {
        Iterator<WeakReference<ActionBarListener>> it = mCurrentFragments.iterator();
        while (it.hasNext()) {
            ActionBarListener listener = it.next().get();
            if (listener == null || listener == fragment) {
                it.remove();
            }
        }
        mCurrentFragments.add(new WeakReference<ActionBarListener>(fragment));
    }

    /** The registered screens, oldest first; a reference may have been cleared. */
    public List<WeakReference<ActionBarListener>> getCurrentFragments() {
        return mCurrentFragments;
    }

    /**
     * Opens or closes the drawer for the home item while the toggle shows the drawer indicator.
     * The drawer moves without animation, since DrawerLayout ends its animation only in
     * computeScroll().
     *
     * @return true when the item was handled
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home || !mToggle.isDrawerIndicatorEnabled()) {
            return false;
        }
        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START, false);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START, false);
        }
        return true;
    }

    public ActionBarDrawerToggle getToggle() {
        return mToggle;
    }
}
