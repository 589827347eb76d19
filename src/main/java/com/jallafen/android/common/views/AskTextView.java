package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.Map;

/**
 * A text row of the ask form. Each edit by the user is reported as "changed" "text" with the new
 * text to the selection delegate.
 */
public class AskTextView extends SelectionCellView {

    @PIView
    private EditText inputEditText;

    /** True while setData fills the field, so that is not reported as an edit. */
    private boolean mSettingData;

    public AskTextView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate, R.layout.view_ask_text);
        inputEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                if (!mSettingData) {
                    select("changed", "text", text);
                }
            }
        });
    }

    /**
     * Reads "value", "hint" and the line counts "lines", "minLines", "maxLines" when given.
     */
    public void setData(Map data) {
        mSettingData = true;
        inputEditText.setText((String) data.get("value"));
        inputEditText.setHint((String) data.get("hint"));
        if (data.get("lines") != null) {
            inputEditText.setLines((Integer) data.get("lines"));
        }
        if (data.get("minLines") != null) {
            inputEditText.setMinLines((Integer) data.get("minLines"));
        }
        if (data.get("maxLines") != null) {
            inputEditText.setMaxLines((Integer) data.get("maxLines"));
        }
        mSettingData = false;
    }

    public String getValue() {
        return inputEditText.getText().toString();
    }
}
