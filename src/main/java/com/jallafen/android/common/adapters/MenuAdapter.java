/*
 * Supplies the side menu: a header row from the navigation string, then a label for each tab that
 * the settings enable, rebuilt whenever a user-info or settings message arrives. The constructor
 * subscribes to both message names and builds the list once. refresh swaps in a new list and
 * notifies observers, and getCount, getItem and getItemViewType then read that list. getView
 * builds a freshly styled text view for each entry: the header is bold and uppercased on a colored
 * band, and other rows have their three plain English labels translated.
 */
package com.jallafen.android.common.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.util.ObjectUtils;
import com.fuzz.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter implements Messenger.Observer {
	
	/**
	 * refresh replaces this list rather than changing it in place. Its order is the display order,
	 * and after refresh index 0 is the navigation header.
	 */
	private List<String> items = new ArrayList<String>();

	public MenuAdapter() {
		super();

		Messenger.getInstance().register("services::user::info::updated", this);
		Messenger.getInstance().register("services::settings::changed", this);
		
		this.refresh();
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public String getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id only holds until refresh reorders or drops entries.
		return position;
	}

	@Override
	public int getViewTypeCount () {
		// menu item, menu title
		return 2;
	}
	/**
	 * Type 1 (header) is chosen by matching the entry's text to the navigation string, not by
	 * position. Returned values must stay below the 2 given by getViewTypeCount.
	 */
	@Override
	public int getItemViewType (int position) {
		int viewType;
		Resources res;
		
		res = Application.getInstance().getResources();
		if (ObjectUtils.equals(this.getItem(position), res.getString(R.string.menu_navigation))) {
			viewType = 1;
		} else {
			viewType = 0;
		}
		
		return viewType;
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TypefacedTextView itemTextView;
		Resources res;
		String itemName;
		
		itemTextView = new TypefacedTextView(Application.getInstance());
		res = Application.getInstance().getResources();
		
		// On type 0 rows, the English labels that refresh adds for exercises, plans and groups are
		// matched case-insensitively and replaced by their plural i18n form. Other labels already
		// come from string resources and are shown as they are.
		if (this.getItemViewType(position) == 0) {
			itemName = this.getItem(position);
			if (itemName.toLowerCase().equals("plans")) {
				itemName = Settings.getInstance().getI18n().format("%{plan.other}");
			} else if (itemName.toLowerCase().equals("exercises")) {
				itemName = Settings.getInstance().getI18n().format("%{exercise.other}");
			} else if (itemName.toLowerCase().equals("groups")) {
				itemName = Settings.getInstance().getI18n().format("%{group.other}");
			}
			itemTextView.setTextSize(16.0f);
			itemTextView.setText(itemName);

			itemTextView.setFontName(parent.getContext().getString(R.string.font_roboto_light));
			int paddingLr = DeviceInfo.dip(30,Application.getInstance());
			// Vertical padding is half the horizontal by integer division, so 60 px gives 30 and
			// 45 gives 22.
			int paddingTb = paddingLr / 2;
			itemTextView.setPadding(paddingLr, paddingTb, paddingLr, paddingTb);
		} else {
			itemTextView.setTextSize(12.0f);
			int paddingLr = DeviceInfo.dip(15,Application.getInstance());
			int paddingTb = paddingLr / 2;
			itemTextView.setPadding(paddingLr, paddingTb, paddingLr, paddingTb);
			itemTextView.setTextColor(res.getColor(R.color.menu_title_header_text_color));
			// Header text is uppercased, so the resource string's own casing is not shown.
			itemTextView.setText(this.getItem(position).toUpperCase());
			itemTextView.setBackgroundColor(res.getColor(R.color.menu_title_header_bg));
			itemTextView.setFontName(parent.getContext().getString(R.string.font_roboto_light), Typeface.BOLD);
		}
		
		return itemTextView;
		
	}
	
	/**
	 * Both subscribed names lead to the same full rebuild, and any other name is ignored.
	 */
	@Override
	public void handleMessage(String name, Map<String, ?> data) {
		if (name.equals("services::user::info::updated")) {
			refresh();
		} else if (name.equals("services::settings::changed")) {
			refresh();
		}
	}

	public void refresh() {
		this.items = new ArrayList<String>();

		Resources res = Application.getInstance().getResources();
		
		this.items.add(res.getString(R.string.menu_navigation));
		// Tabs are tested one by one in this fixed order, so this code sets the menu order, not
		// the order of the tabs collection.
		if (Settings.getInstance().getTabs().contains("exercises")) {
			this.items.add("Exercises");
		}
		if (Settings.getInstance().getTabs().contains("plans")) {
			this.items.add("Plans");
		}
		if (Settings.getInstance().getTabs().contains("groups")) {
			this.items.add("Groups");
		}
		if (Settings.getInstance().getTabs().contains("activity")) {
			this.items.add(res.getString(R.string.menu_activity));
		}
		if (Settings.getInstance().getTabs().contains("messages")) {
            User current = User.currentUser();
			// Premium users get a conversations row: the default label when they are not a trainer
			// and have no assigned trainer, otherwise the trainer label. With no current user or
			// no premium, nothing is added. For example, a premium trainer fails the first test on
			// getIsTrainer and gets the trainer label.
			if(current!=null && User.currentUser().getIsPremium() && !User.currentUser().hasAssignedTrainer() && !current.getIsTrainer()) {
				this.items.add(res.getString(R.string.menu_conversations_default));     
			}else if(current!=null && User.currentUser().getIsPremium()) {
				this.items.add(res.getString(R.string.menu_conversations_trainer));
			}
		}
		if (Settings.getInstance().getTabs().contains("settings")) {
			this.items.add(res.getString(R.string.menu_settings));
		}

		// The attached list must re-query count and views after the list reference is swapped.
		this.notifyDataSetChanged();
	}
}
