/*
 * Lists public groups under one sticky section header, with an extra "My" row on top that opens
 * MyGroupsFragment, and opens a tapped group's page in WebFragment. onCreateView starts loadData,
 * whose Group.getGroups callbacks store the list in groups and choose which of four panels to
 * show. showContent hands that list to GroupsAdapter, which filters it by name 250 ms after the
 * last query change. Search text reaches the adapter through onQuery. The loadData callbacks share
 * isLoadingData and groups, and every show method does nothing until views are bound.
 */
package com.jallafen.android.common.fragments.groups;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.groups.GroupsGroupCellView;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.NullUtils;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupsFragment extends AppFragment {

	@SuppressWarnings("unused")
	private static final String TAG = "GroupsFragment";

	@PIView private View loadingPanelView;
	@PIView private View errorPanelView;
	@PIView private View emptyPanelView;
	@PIView private View contentPanelView;

	@PIView private TextView emptyTextView;

	@PIView private TextView errorTextView;

	@PIView private StickyListHeadersListView contentListView;

	/**
	 * Created with the fragment, so its Handler is tied to the looper of the constructing thread,
	 * and its lists and query outlive any one view.
	 */
	private GroupsAdapter adapter = new GroupsAdapter();

	/**
	 * Set in onBegan and cleared in onResolved; while it is true, loadData returns without
	 * starting another request.
	 */
	private boolean isLoadingData;

	/**
	 * Stays null until a cached or fetched list arrives; onResolved never overwrites it with null.
	 */
	private List<Group> groups;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setLoadArgs(true);

		super.onCreate(savedInstanceState);

		setShowSearch(true);
		mTitle = Settings.getInstance().getI18n().format("%{group.other}");
		mLayout = R.layout.fragment_groups;
		mSearchHint = Settings.getInstance().getI18n().format("Search %{group.other}");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Runs on every view creation; the isLoadingData guard stops a second request while one is
		// in flight.
		loadData();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(showBack) {
			showBackCaret();
		} else {
			hideBackCaret();
		}

		getMainActivity().hideBottomBar();

		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		// Reports a screenView event carrying this screen's name on each resume.
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "GroupsFragment"));

		Crashlytics.log("GroupsFragment");
	}

	// OPTIONS MENU

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if(!getMainActivity().isDrawerOpen()) {
			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	// UI EVENTS //

	@PIMethod private void setupContentListView(StickyListHeadersListView listView) {
		// Position 0 is the header added below, so data rows are offset by one.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header views count as list positions, so filtered item n sits at position n + 1;
				// tapping position 3 reads getItem(2).
				if(position == 0) {
					Bundle b = new Bundle();
					b.putBoolean("ShowBack", true);
					replaceFragment(MyGroupsFragment.class, b, true, getString(R.string.tag_my_groups));
				} else {
					// Position 0 is the "My groups" header row
					Group g = (Group) ((GroupsAdapter)contentListView.getAdapter()).getItem(position - 1);

					Bundle b = new Bundle();
					b.putString("Title", Settings.getInstance().getI18n().format("%{group.one}"));
					// The page URL is built from the tapped group's id, under the singular group
					// label as title.
					b.putString("Url", WebViewRequestHelper.GROUP.getUrl(g.getGroupId()));
					b.putBoolean("ShowBack", true);
					replaceFragment(WebFragment.class, b, true, getString(R.string.tag_group));
				}
			}
		});

		HeaderView header = new HeaderView(getMainActivity());
		header.setGroupMode(false, Settings.getInstance().getI18n().format("My %{group.other}"));
		header.setBackgroundResource(R.drawable.cell_background_light);
		header.hideImage();
		// The header is added before setAdapter; older Android ListView versions throw if a header
		// is added after an adapter is set.
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
	}

	// UI METHODS //

	@Override
	protected void onQuery(final String query) {
		super.onQuery(query);

		// Before the view is inflated contentListView is null and the query is dropped.
		if(NullUtils.objectNotNull(contentListView)) {
			((GroupsAdapter)contentListView.getAdapter()).setQuery(query);
		}
	}

	@Override
	protected void onSearchAction(final boolean expanded) {
		super.onSearchAction(expanded);

		if(NullUtils.objectNotNull(contentListView)) {
			((GroupsAdapter)contentListView.getAdapter()).setQuery("");
		}
	}

	private void loadData() {
		if(isLoadingData) return;

		Map<String, String> args = new HashMap<String, String>();
		args.put("fetch_all", "true");
		args.put("public", "true");
		Group.getGroups(args, true, true, new Api.ApiCallback<List<Group>, String>() {
			@Override
			public void onCached(List<Group> result) {
				// A cached list is shown at once; if it arrives before onBegan, groups is non-null
				// there, so the loading panel is skipped.
				groups = result;
				showContent();
			}
			@Override
			public void onBegan() {
				isLoadingData = true;

				// Only a load with nothing to show yet hides the content, so a refresh keeps the
				// current list on screen.
				if(groups == null) {
					showLoading();
				}
			}
			@Override
			public void onResolved(final String error, final List<Group> result) {
				isLoadingData = false;

				// A null result keeps the previous list, so a failed refresh after a cache hit
				// still shows cached groups; the error panel appears only when no list was ever
				// received, with fixed text rather than the error argument.
				if(result != null) {
					groups = result;
				}

				if(groups == null) {
					showError(Settings.getInstance().getI18n().format("Failed to Load %{group.other}"));
				} else {
					// A received but empty list selects the empty panel instead of an empty
					// content list.
					if(groups.size() < 1) {
						showEmpty();
					} else {
						showContent();
					}
				}
			}
		});
	}

	private void showLoading() {
		// Only contentPanelView is checked; while it is null the method does nothing and panel
		// state is left unchanged.
		if(contentPanelView == null) return;
		loadingPanelView.setVisibility(View.VISIBLE);
		errorPanelView.setVisibility(View.GONE);
		emptyPanelView.setVisibility(View.GONE);
		contentPanelView.setVisibility(View.GONE);
	}

	private void showError(final String message) {
		if(contentPanelView == null) return;
		errorTextView.setText(message);
		loadingPanelView.setVisibility(View.GONE);
		errorPanelView.setVisibility(View.VISIBLE);
		emptyPanelView.setVisibility(View.GONE);
		contentPanelView.setVisibility(View.GONE);
	}

	private void showEmpty() {
		if(contentPanelView == null) return;
		emptyTextView.setText(Settings.getInstance().getI18n().format("No %{group.other} Found"));
		loadingPanelView.setVisibility(View.GONE);
		errorPanelView.setVisibility(View.GONE);
		emptyPanelView.setVisibility(View.VISIBLE);
		contentPanelView.setVisibility(View.GONE);
	}

	private void showContent() {
		if(contentPanelView == null) return;
		// The panels switch at once, but the rows change only after the adapter's 250 ms debounce.
		adapter.setGroups(groups);
		loadingPanelView.setVisibility(View.GONE);
		errorPanelView.setVisibility(View.GONE);
		emptyPanelView.setVisibility(View.GONE);
		contentPanelView.setVisibility(View.VISIBLE);
	}

	// ADAPTERS //

	private class GroupsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		/**
		 * Holds the list given to setGroups, not a copy, so it is the same object as the
		 * fragment's groups.
		 */
		private List<Group> mAllItems = new ArrayList<Group>();
		/**
		 * What getCount and getItem read; with an empty query it is the same list object as
		 * mAllItems.
		 */
		private List<Group> mFilteredItems = new ArrayList<Group>();
		private Handler debouncer = new Handler();
		private String query = "";

		public GroupsAdapter() {}

		public void setGroups(final List<Group> groups) {
			mAllItems = groups;
			filter();
		}

		public void setQuery(final String q) {
			// Matching ignores case and outer spaces: "  Yoga " becomes "yoga".
			this.query = StringUtils.stringSanitize(q).trim().toLowerCase();
			filter();
		}

		@Override public int getCount() {return mFilteredItems.size();}
		@Override public long getItemId(final int position) {return position;}
		@Override public Object getItem(final int position) {return mFilteredItems.get(position);}

		@Override
		public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
			TypefacedTextView textView;
			// The header is styled once and then reused through convertView; only its text is set
			// on each call.
			if(convertView == null) {
				textView = new TypefacedTextView(parent.getContext());
				textView.setTextSize(14);
				textView.setBackgroundColor(Application.getColorForResource(R.color.section_header_light_color));
				textView.setFontName(Application.getResourceString(R.string.font_roboto_light));
				textView.setTextColor(Application.getColorForResource(R.color.workout_day_header_color));
				// p is 5 dp converted to pixels; the left padding is twice that, 10 dp.
				int p = DeviceInfo.dip(5, parent.getContext());
				textView.setPadding(p * 2, p, p, p);
				textView.setGravity(Gravity.LEFT);
			} else {
				textView = (TypefacedTextView)convertView;
			}
			textView.setText(Settings.getInstance().getI18n().format("%s %{group.other}", Application.getResourceString(R.string.app_name_long)));
			return textView;
		}
		/**
		 * Every row has the same header id, so one sticky header spans the whole list.
		 */
		@Override public long getHeaderId(final int position) {return 0;}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Group item = (Group) getItem(position);

			if(convertView == null) {
				convertView = new GroupsGroupCellView(parent.getContext());
			}
			((GroupsGroupCellView)convertView).setGroup(item);

			return convertView;
		}

		public void filter() {
			// Cancels any pending run before posting a new one, so typing "y", "yo", "yog" 100 ms
			// apart filters once, 250 ms after the last key.
			debouncer.removeCallbacksAndMessages(null);
			debouncer.postDelayed(new Runnable() {
				@Override public void run() {filterDebounced();}
			}, 250);
		}

		public void filterDebounced() {
			// An empty query skips matching and shows every item.
			if(query.length() < 1) {
				mFilteredItems = mAllItems;
				notifyDataSetChanged();
				return;
			}

			mFilteredItems = new ArrayList<Group>();
			for(Group m : mAllItems) {
				// Substring match on the lowercased name, so "yoga" matches "Sunrise Yoga Club".
				if(m.getName().toLowerCase().contains(query)) {
					mFilteredItems.add(m);
				}
			}

			notifyDataSetChanged();
		}
	}

}
