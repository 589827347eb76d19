package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * A row built from its layout that reports what the user does in it to its selection delegate.
 */
public class SelectionCellView extends LinearLayout {

    private final ScreenDataSourceAdapter.SelectionDelegate mSelectionDelegate;

    public SelectionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, int layout) {
        super(context);
        mSelectionDelegate = selectionDelegate;
        PowerInflater.inflate(this, context, layout);
    }

    protected void select(String action, String type, String value) {
        mSelectionDelegate.selected(action, type, value);
    }
}
