/*
 * Binds a list of ChatListItem entries to rows that show a date and a time with its detail, each
 * row having a delete button. The adapter reads and changes the caller's list directly. A delete
 * removes the entry's files and record through ChatHistory, drops the entry from the list and
 * redraws.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.jallanor.anysupportMobile.R;

public class ChatListAdapter extends BaseAdapter {

    public Context context;
    public int layoutRes;
    public ArrayList items;

    public ViewHolder holder;
    public LayoutInflater inflater;

    public ChatListAdapter(Context context, int layoutRes, ArrayList items) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void clear() {
        // Empties the list given to the constructor, which the caller also holds. The view is not
        // told to redraw here.
        items.removeAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is the position itself, so ids shift after a row is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // New rows are inflated once and tagged with a ViewHolder. Recycled rows reuse the tagged
        // holder and skip the view lookups.
        if(v == null) {
            v = inflater.inflate(layoutRes, null);

            // entagging
            holder = new ViewHolder();
            holder.dateText = (TextView)v.findViewById(R.id.row_chat_date);
            holder.timeText = (TextView)v.findViewById(R.id.row_chat_time);
            holder.deleteButton = (Button)v.findViewById(R.id.btn_chat_delete);

            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        // The listener is replaced on each bind, so it uses this call's position rather than the
        // one the recycled row had before.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               //delete data
                ChatHistory chatHistory = new ChatHistory(context);

                // The id is read from the entry before the entry is removed. Removing first would
                // delete the next entry's data.
                chatHistory.deleteFiles(((ChatListItem)items.get(position)).getId());

                chatHistory.deleteRecord(((ChatListItem) items.get(position)).getId());
                items.remove(position);

                notifyDataSetChanged();
            }
        });

        String dateText = ((ChatListItem) items.get(position)).getDate();
        // A time "T" with detail "D" is shown as "T (D)".
        String timeText =
                ((ChatListItem) items.get(position)).getTime()
                        + " (" + ((ChatListItem) items.get(position)).getTimeDetail() + ")";

        holder.dateText.setText(dateText);
        holder.timeText.setText(timeText);

        return v;
    }

    public class ViewHolder {
        public TextView dateText;
        public TextView timeText;
        public Button deleteButton;
    }

}
