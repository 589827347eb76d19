/*
 * Shows one conversation as a list row and reports taps to the selection delegate that
 * SelectionCellView holds. setData stores the conversation, and report reads it later, so setData
 * must run before the row or its delete button can be tapped. A tap on the row reports right away.
 * The delete button first shows an alert and reports only when OK is chosen. Each report sends the
 * action, the type "conversation" and the conversation id as text.
 */
package com.jallafen.android.common.views.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.SelectionCellView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.Map;

/**
 * A row of the conversation list: subject, trainer and date. A tap reports "view" "conversation"
 * with the conversation id; the delete button asks first, then reports "delete" "conversation".
 */
public class ConversationsConversationCellView extends SelectionCellView {

    @PIView
    private TextView subjectTextView;

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView dateTextView;

    private Conversation mConversation;

    public ConversationsConversationCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate, R.layout.view_conversations_conversation_cell);
        // The listener reads mConversation when it is tapped, not when it is attached, so a reused
        // row reports the conversation set last.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                report("view");
            }
        });
    }

    /**
     * Reads "conversation" and "trainer" (null while the trainer is not loaded).
     */
    public void setData(Map data) {
        // These are unchecked casts, so the map must hold a Conversation under "conversation";
        // without one, getSubject below throws.
        mConversation = (Conversation) data.get("conversation");
        User trainer = (User) data.get("trainer");
        subjectTextView.setText(mConversation.getSubject());
        // A null trainer sets the name to empty rather than leaving the name shown before in
        // place.
        nameTextView.setText(trainer != null ? trainer.getDisplayName() : "");
        // The date shows as a two-digit month, day and year separated by slashes.
        dateTextView.setText(mConversation.getUpdatedAt().toString("MM/dd/yy"));
    }

    @PIMethod
    private void onClickDeleteButton() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.alert_warning)
                .setMessage(R.string.conversations_alert_delete)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button reports; the negative button has a null
                        // listener, so it just closes the alert.
                        report("delete");
                    }
                })
                .show();
    }

    private void report(String action) {
        // Appending "" turns the id into its text form, because select takes Strings.
        select(action, "conversation", mConversation.getConversationId() + "");
    }
}
