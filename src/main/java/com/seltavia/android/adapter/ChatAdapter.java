package com.seltavia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.Order;
import com.seltavia.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the messages of a chat; a long press selects messages to copy or delete
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    private Context context;
    private List<Order> messages;
    private List<Order> selectedMessages = new ArrayList<Order>();
    private UserCallback selectionCallback;

    public ChatAdapter(Context context, List<Order> messages, UserCallback selectionCallback) {
        this.context = context;
        this.messages = messages;
        this.selectionCallback = selectionCallback;
    }

    public Order getMessage(int position) {
        return messages.get(position);
    }

    public List<Order> getSelectedMessages() {
        return selectedMessages;
    }

    private void toggleSelection(int position) {
        if (position == RecyclerView.NO_POSITION) return; // the row is being removed or rebound
        Order message = messages.get(position);
        if (selectedMessages.contains(message))
            selectedMessages.remove(message);
        else
            selectedMessages.add(message);

        // The menu offers copy and delete while messages are selected; with none left the view is reset
        if (selectedMessages.isEmpty()) {
            selectionCallback.onResult("selection_cleared", null);
        } else {
            notifyItemChanged(position);
            ((Activity) context).invalidateOptionsMenu();
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_message_row, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Order message = messages.get(position);
        holder.messageText.setText(message.getBody());
        holder.timeText.setText(AppUtils.formatDateTime(message.getTimestamp()));

        // Own messages stand on the right, their text sized by the delivery state as ChatActivity marks it
        boolean own = "true".equalsIgnoreCase(message.getOutgoing());
        holder.row.setGravity(own ? Gravity.END : Gravity.START);
        if (own && "true".equalsIgnoreCase(message.getDelivered())) holder.messageText.setTextSize(20f);
        else if (own && "true".equalsIgnoreCase(message.getSent())) holder.messageText.setTextSize(25f);
        else holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
        holder.row.setBackgroundColor(selectedMessages.contains(message) ? Color.LTGRAY : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        LinearLayout row;
        TextView messageText, timeText;
        float defaultTextSize;

        MessageViewHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView;
            messageText = (TextView) itemView.findViewById(R.id.txtMessage);
            timeText = (TextView) itemView.findViewById(R.id.txtTime);
            defaultTextSize = messageText.getTextSize();
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // While selecting, a tap selects or unselects too
            if (!selectedMessages.isEmpty())
                toggleSelection(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            toggleSelection(getAdapterPosition());
            return true;
        }
    }
}
