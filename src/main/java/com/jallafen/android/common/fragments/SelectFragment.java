/*
 * Shows a single-choice list built from option maps read from the fragment's arguments, with the
 * entry matching the current selection checked. onCreate loads the arguments before the base class
 * needs them. setupListView builds the labels and sets the check mark. Each tap reports the tapped
 * option's value to the delegate given earlier through setSelectionDelegate.
 */
package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the "options" argument (maps with "label", "value" and "prompt") with the one whose value
 * is the "selection" argument marked. A pick tells the selection delegate
 * ("selected", "option", value); the delegate takes it from there.
 */
public class SelectFragment extends AppFragment {

    @PIArg private ArrayList<HashMap> options;
    @PIArg private String selection;

    private ScreenDataSourceAdapter.SelectionDelegate selectionDelegate;

    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate delegate) {
        selectionDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate, which loads the @PIArg fields only when the flag
        // is set; otherwise options would still be null on the next lines.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // The title comes from the first option's "prompt" only; the other prompts are never read.
        mTitle = (String) options.get(0).get("prompt");
        mLayout = R.layout.fragment_select;
    }

    @PIMethod
    private void setupListView(ListView view) {
        List<String> labels = new ArrayList<>();
        for (HashMap option : options) {
            // String.valueOf turns a missing label into the text "null" instead of failing.
            labels.add(String.valueOf(option.get("label")));
        }
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        view.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_single_choice, labels));
        for (int i = 0; i < options.size(); i++) {
            // Values are compared as text, so a stored value 3 matches a selection of "3"; in
            // single-choice mode a later duplicate match replaces an earlier check.
            if (String.valueOf(options.get(i).get("value")).equals(selection)) {
                view.setItemChecked(i, true);
            }
        }
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position indexes options directly because the labels were built in the same
                // order.
                selectionDelegate.selected("selected", "option", String.valueOf(options.get(position).get("value")));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showDetailChrome();
    }
}
