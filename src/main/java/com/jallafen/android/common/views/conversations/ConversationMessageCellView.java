package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * A reply of a conversation: sender, date and body. The sender is the peer (trainer) when the
 * message comes from them, else the user. Without a message the row says there are no replies.
 */
public class ConversationMessageCellView extends LinearLayout {

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView dateTextView;

    @PIView
    private TextView bodyTextView;

    public ConversationMessageCellView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_conversation_message_cell);
    }

    public void setData(Conversation conversation, Message message, User trainer) {
        if (message == null) {
            nameTextView.setText("");
            dateTextView.setText("");
            bodyTextView.setText(R.string.conversation_no_replies);
            return;
        }
        boolean fromTrainer = trainer != null && message.getSenderId().equals(trainer.getUserId());
        nameTextView.setText(fromTrainer ? trainer.getDisplayName() : getResources().getString(R.string.conversation_sender_self));
        dateTextView.setText(message.getCreatedAt().toString("MM/dd/yy"));
        bodyTextView.setText(message.getBody());
    }
}
