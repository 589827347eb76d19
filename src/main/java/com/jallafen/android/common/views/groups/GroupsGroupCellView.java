/*
 * Fills a group-list row from a Group. The name and description are shown as text. The image is
 * loaded from the group's URL with the profile placeholder shown until it arrives, or the
 * placeholder alone is loaded when there is no URL. The three view fields come from the
 * PowerInflater inflate in the constructor.
 */
package com.jallafen.android.common.views.groups;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Group;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.widget.StateImageView;

/**
 * A row of the group lists: the group's image, name and description.
 */
public class GroupsGroupCellView extends LinearLayout {

    @PIView
    private StateImageView groupImageView;

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView descriptionTextView;

    public GroupsGroupCellView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_groups_group_cell);
    }

    public void setGroup(Group group) {
        nameTextView.setText(group.getName());
        descriptionTextView.setText(group.getDescription());
        // A null or empty URL takes the else branch instead of starting a load with no address.
        if (StringUtils.stringNotNullOrEmpty(group.getImageUrl())) {
            groupImageView.setImage(group.getImageUrl())
                    .setPlaceHolder(R.drawable.profile_image_placeholder)
                    .load();
        } else {
            // Loading the placeholder here replaces whatever image the view showed before.
            groupImageView.setImage(R.drawable.profile_image_placeholder).load();
        }
    }
}
