/*
 * Lists the current user's groups under one sticky header and opens a tapped group's page in
 * WebFragment. onCreateView starts loadData, whose Group.getGroups callbacks store the list in
 * groups and choose among loading, error, empty and content panels. showContent hands the list to
 * GroupsAdapter, which filters by name 250 ms after the last query change. Search text from
 * onQuery and onSearchAction goes to that adapter. The loadData callbacks share isLoadingData and
 * groups, and each show method waits until views are bound.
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

public class MyGroupsFragment extends AppFragment {

	@SuppressWarnings("unused")
	private static final String TAG = "MyGroupsFragment";

	@PIView private View loadingPanelView;
	@PIView private View errorPanelView;
	@PIView private View emptyPanelView;
	@PIView private View contentPanelView;

	@PIView private TextView emptyTextView;

	@PIView private TextView errorTextView;

	@PIView private StickyListHeadersListView contentListView;

	/**
	 * Created with the fragment, so its Handler uses the looper of the constructing thread and its
	 * state outlives any one view.
	 */
	private GroupsAdapter adapter = new GroupsAdapter();

	/**
	 * Set in onBegan and cleared in onResolved; while true, loadData starts no new request.
	 */
	private boolean isLoadingData;

	/**
	 * Null until a cached or fetched list arrives; onResolved never replaces it with null.
	 */
	private List<Group> groups;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setLoadArgs(true);

		super.onCreate(savedInstanceState);

		setShowSearch(true);
		mTitle = Settings.getInstance().getI18n().format("My %{group.other}");
		mLayout = R.layout.fragment_groups;
		mSearchHint = Settings.getInstance().getI18n().format("Search My %{group.other}");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Runs on each view creation; the isLoadingData guard avoids overlapping requests.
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
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "MyGroupsFragment"));

		Crashlytics.log("MyGroupsFragment");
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header view is added here, so positions map straight to filtered items:
				// position 2 reads getItem(2).
				Group g = (Group) ((GroupsAdapter)contentListView.getAdapter()).getItem(position);

				Bundle b = new Bundle();
				b.putString("Title", Settings.getInstance().getI18n().format("%{group.one}"));
				// The page URL comes from the tapped group's id, under the singular group label as
				// title.
				b.putString("Url", WebViewRequestHelper.GROUP.getUrl(g.getGroupId()));
				b.putBoolean("ShowBack", true);
				replaceFragment(WebFragment.class, b, true, getString(R.string.tag_group));
			}
		});
		listView.setAdapter(adapter);
	}

	// UI METHODS //

	@Override
	protected void onQuery(final String query) {
		super.onQuery(query);

		// Before inflation contentListView is null and the query is dropped.
		if(NullUtils.objectNotNull(contentListView)) {
			((GroupsAdapter)contentListView.getAdapter()).setQuery(query);
		}
	}

	@Override
	protected void onSearchAction(final boolean expanded) {
		super.onSearchAction(expanded);

		// Expanding or collapsing search clears the filter so all groups show again.
		if(NullUtils.objectNotNull(contentListView)) {
			((GroupsAdapter)contentListView.getAdapter()).setQuery("");
		}
	}

	private void loadData() {
		if(isLoadingData) return;

		Map<String, String> args = new HashMap<String, String>();
		args.put("fetch_all", "true");
		// Unlike the public list, this request sends for_user instead of public.
		args.put("for_user", "true");
		Group.getGroups(args, false, true, new Api.ApiCallback<List<Group>, String>() {
			@Override
			public void onCached(List<Group> result) {
				// A cached list is shown at once; if it arrives before onBegan, the loading panel
				// is skipped.
				groups = result;
				showContent();
			}
			@Override
			public void onBegan() {
				isLoadingData = true;

				// Only a load with nothing to show yet hides the list, so a refresh keeps current
				// rows visible.
				if(groups == null) {
					showLoading();
				}
			}
			@Override
			public void onResolved(final String error, final List<Group> result) {
				isLoadingData = false;

				// A null result keeps the previous list; the error panel appears only when no list
				// was ever received, and its text is fixed rather than taken from error.
				if(result != null) {
					groups = result;
				}

				if(groups == null) {
					showError(Settings.getInstance().getI18n().format("Failed to Load %{group.other}"));
				} else {
					// A received but empty list selects the empty panel.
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
		// Only contentPanelView is checked; while it is null, panel state is left unchanged.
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
		// Panels switch at once, while rows change after the adapter's 250 ms debounce.
		adapter.setGroups(groups);
		loadingPanelView.setVisibility(View.GONE);
		errorPanelView.setVisibility(View.GONE);
		emptyPanelView.setVisibility(View.GONE);
		contentPanelView.setVisibility(View.VISIBLE);
	}

	// ADAPTERS //

	private class GroupsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		/**
		 * The list given to setGroups, not a copy, so the same object as the fragment's groups.
		 */
		private List<Group> mAllItems = new ArrayList<Group>();
		/**
		 * Read by getCount and getItem; with an empty query it is the same object as mAllItems.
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
			// Matching ignores case and outer spaces: " Run " becomes "run".
			this.query = StringUtils.stringSanitize(q).trim().toLowerCase();
			filter();
		}

		@Override public int getCount() {return mFilteredItems.size();}
		@Override public long getItemId(final int position) {return position;}
		@Override public Object getItem(final int position) {return mFilteredItems.get(position);}

		@Override
		public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
			TypefacedTextView textView;
			// The header is styled once and reused through convertView; only its text is set each
			// call.
			if(convertView == null) {
				textView = new TypefacedTextView(parent.getContext());
				textView.setTextSize(14);
				textView.setBackgroundColor(Application.getColorForResource(R.color.section_header_light_color));
				textView.setFontName(Application.getResourceString(R.string.font_roboto_light));
				textView.setTextColor(Application.getColorForResource(R.color.workout_day_header_color));
				// p is 5 dp in pixels; the left padding is doubled to 10 dp.
				int p = DeviceInfo.dip(5, parent.getContext());
				textView.setPadding(p * 2, p, p, p);
				textView.setGravity(Gravity.LEFT);
			} else {
				textView = (TypefacedTextView)convertView;
			}
			// The header title is fixed, whatever the query.
			textView.setText(Settings.getInstance().getI18n().format("My %{group.other}"));
			return textView;
		}
		/**
		 * One header id for every row, so a single sticky header spans the list.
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
			// Cancels any pending run before posting a new one, so quick typing filters once, 250
			// ms after the last change.
			debouncer.removeCallbacksAndMessages(null);
			debouncer.postDelayed(new Runnable() {
				@Override public void run() {filterDebounced();}
			}, 250);
		}

		public void filterDebounced() {
			// An empty query shows every item without matching.
			if(query.length() < 1) {
				mFilteredItems = mAllItems;
				notifyDataSetChanged();
				return;
			}

			mFilteredItems = new ArrayList<Group>();
			for(Group m : mAllItems) {
				// Substring match on the lowercased name, so "run" matches "Morning Runners".
				if(m.getName().toLowerCase().contains(query)) {
					mFilteredItems.add(m);
				}
			}

			notifyDataSetChanged();
		}
	}

}
