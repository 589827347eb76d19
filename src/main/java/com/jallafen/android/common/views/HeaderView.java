package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * A header row: an image and a title.
 */
public class HeaderView extends LinearLayout {

    @PIView
    private ImageView headerImageView;

    @PIView
    private TextView titleTextView;

    public HeaderView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_header);
    }

    /**
     * Shows the header as a row of a group list.
     *
     * @param selected whether the list this row stands for is the one shown
     * @param title    the row's title
     */
    public void setGroupMode(boolean selected, String title) {
        titleTextView.setText(title);
        setSelected(selected);
    }

    public void hideImage() {
        headerImageView.setVisibility(GONE);
    }
}
