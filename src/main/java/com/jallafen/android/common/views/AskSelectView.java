package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.Map;

/**
 * The recipient row of the ask form. It shows the chosen label (or the hint) and reports a tap as
 * "pressed" "button" "recipient" to the selection delegate.
 */
public class AskSelectView extends SelectionCellView {

    @PIView
    private TextView labelTextView;

    private String mLabel;
    private String mValue;

    public AskSelectView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate, R.layout.view_ask_select);
    }

    /**
     * Reads "label", "value" and "hint" (or "prompt" when there is no hint).
     */
    public void setData(Map data) {
        mLabel = (String) data.get("label");
        mValue = (String) data.get("value");
        Object hint = data.get("hint") != null ? data.get("hint") : data.get("prompt");
        labelTextView.setHint((String) hint);
        labelTextView.setText(mLabel);
    }

    public String getLabel() {
        return mLabel;
    }

    public String getValue() {
        return mValue;
    }

    @PIMethod
    private void onClickLabelTextView() {
        select("pressed", "button", "recipient");
    }
}
