package com.jallafen.android.common.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.fuzz.android.drawerlayout.DrawerLayoutModule;
import com.fuzz.android.powerinflater.bundle.Bundler;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * Base of the app's screens. The subclass names its layout (mLayout, inflated and bound through
 * PowerInflater) and its title (mTitle, shown in the action bar while the drawer is closed). The
 * "ShowBack" argument asks for a back caret instead of the drawer indicator; with setLoadArgs the
 * arguments also fill the @PIArg fields. setShowSearch adds a search action whose text goes to
 * onQuery and whose opening and closing go to onSearchAction.
 */
public class AppFragment extends Fragment implements DrawerLayoutModule.ActionBarListener {

    protected int mLayout;
    protected String mTitle = "";
    protected boolean showBack;

    protected String mSearchHint;
    protected MenuItem search;
    protected SearchView mSearchView;
    protected boolean isSearchViewOpen;

    private boolean mLoadArgs;
    private boolean mShowSearch;

    public void setLoadArgs(boolean loadArgs) {
        mLoadArgs = loadArgs;
    }

    public void setShowSearch(boolean showSearch) {
        mShowSearch = showSearch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            if (mLoadArgs) {
                Bundler.loadBundle(this, args);
            }
            showBack = args.getBoolean("ShowBack", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PowerInflater.inflate(this, inflater.getContext(), mLayout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PowerInflater.nullOutViews(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getMainActivity().isDrawerOpen()) {
            return;
        }
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
        }
        if (mShowSearch) {
            addSearchItem(menu);
        }
    }

    private void addSearchItem(Menu menu) {
        mSearchView = new SearchView(getActivity());
        mSearchView.setQueryHint(mSearchHint);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                onQuery(query);
                return true;
            }
        });

        search = menu.add(0, R.id.search, 0, mSearchHint);
        search.setIcon(android.R.drawable.ic_menu_search);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        search.setActionView(mSearchView);
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearchViewOpen = true;
                onSearchAction(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearchViewOpen = false;
                onSearchAction(false);
                return true;
            }
        });
    }

    /**
     * The search text changed.
     */
    protected void onQuery(String query) {
    }

    /**
     * The search action opened (true) or closed (false).
     */
    protected void onSearchAction(boolean isOpen) {
    }

    /**
     * Rebuilds the action bar's menu, which also shows the current mTitle.
     */
    public void supportInvalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Called with the drawer's state. The module rebuilds the menu right after, which brings this
     * screen's title and actions back once the drawer closes.
     */
    @Override
    public void actionBarForFragment(boolean drawerOpen) {
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Home shows a back caret: the drawer indicator is off, so a tap on home goes back.
     */
    public void showBackCaret() {
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(false);
    }

    /**
     * Home shows the drawer indicator again.
     */
    public void hideBackCaret() {
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(true);
    }

    /**
     * What a screen opened from a link or another screen shows on resume: the back caret when
     * "ShowBack" asked for it (the drawer indicator otherwise), and no bottom bar.
     */
    protected void showDetailChrome() {
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();
    }

    /**
     * Puts another screen in the content area.
     */
    public void replaceFragment(Class fragmentClass, Bundle args, boolean addToBackStack, String tag) {
        getMainActivity().getDrawerLayoutModule().replaceFragment(fragmentClass, args, addToBackStack, R.id.ContentView, tag);
    }
}
