/*
 * Adapts a list of Message objects for a ListView, one row per message, by inflating message_item
 * and filling its title, body and date views. The constructor stores the given list itself, so the
 * count and items follow later changes to it.
 */
package pelroto.audiolab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ingore.sangee.ingorelib.Message;

import java.util.List;

/**
 * One row per message in MessageActivity's list: title, text and date.
 */
public class MessageRenderAdapter extends BaseAdapter {

    List<Message> messageList;
    Activity activity;

    public MessageRenderAdapter(List<Message> messageList, Activity activity) {
        this.messageList = messageList;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Recycling stays correct only because all three text
        // views are overwritten on every call.
        View row = convertView;
        if (row == null)
            row = activity.getLayoutInflater().inflate(R.layout.message_item, parent, false);
        Message message = messageList.get(position);
        ((TextView) row.findViewById(R.id.messagetitle)).setText(message.title);
        ((TextView) row.findViewById(R.id.messagebody)).setText(message.message);
        ((TextView) row.findViewById(R.id.messagedate)).setText(message.date);
        return row;
    }
}
