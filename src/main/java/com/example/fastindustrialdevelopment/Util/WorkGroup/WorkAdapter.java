/*
 * Adapts a list of WorkItem objects to list rows, each showing a project name, sender and time on
 * a card background. The constructor reads a style number from a stored file into the static
 * itemStyle, so the last adapter built sets the style for every adapter. getView then recycles row
 * views through a ViewHolder kept in the view tag and picks card backgrounds by that style.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.grafcetstudio.R;

import java.util.List;

public class WorkAdapter extends BaseAdapter {

    public static int itemStyle = 2;
    List<WorkItem> items;
    Context context;

    //initialize the items
    public WorkAdapter(Context context, List<WorkItem> items){

        this.context = context;
        this.items = items;

        //get item style
        String s = StorageHelper.readDatabaseFile(context, "data7.encrypted");
        s = s.trim();
        // Integer.parseInt throws NumberFormatException if the trimmed stored text is not an
        // integer; the parsed value replaces the static default of 2 for every adapter.
        itemStyle = Integer.parseInt(s);
    }

    //return size of the items
    @Override
    public int getCount() {
        return items.size();
    }

    //return particular item
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    //return the index of the item in the list
    @Override
    public long getItemId(int position) {
        // WorkItem does not override equals, so indexOf matches by identity and returns position
        // unless the same object also sits earlier in the list.
        return items.indexOf(getItem(position));
    }

    //return particular view to present
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //custom view
        ViewHolder holder;

        //get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //inflate the view
        if(convertView == null){
            convertView = inflater.inflate(R.layout.list_item_work, null);

            holder = new ViewHolder();
            holder.fromText = convertView.findViewById(R.id.from);
            holder.nameText = convertView.findViewById(R.id.projet_name);
            holder.timeText = convertView.findViewById(R.id.time);
            holder.headerLayout = convertView.findViewById(R.id.header);
            holder.contentLayout = convertView.findViewById(R.id.content);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        WorkItem item = (WorkItem) this.getItem(position);

        //set styles for cards
        switch (itemStyle){
            case 0:
                holder.headerLayout.setBackgroundResource(R.drawable.cloud3);
                holder.contentLayout.setBackgroundResource(R.drawable.cloud1_content);
                break;
            case 1:
                holder.headerLayout.setBackgroundResource(R.drawable.cloud2);
                holder.contentLayout.setBackgroundResource(R.drawable.cloud1_content);
                break;
            case 2:
                holder.headerLayout.setBackgroundResource(R.drawable.group_task0);
                holder.contentLayout.setBackgroundResource(R.drawable.group_task1);
                break;
        }


        holder.nameText.setText(item.getProjectName());
        // The localised prefix and the sender are joined here with no separator added.
        holder.fromText.setText(context.getResources().getString(R.string.from) + item.getFrom());
        holder.timeText.setText(item.getTime());

        return convertView;
    }

    //custom view holder
    private class ViewHolder {
        TextView nameText;
        public TextView fromText;
        public TextView timeText;
        public RelativeLayout headerLayout;
        public RelativeLayout contentLayout;
    }
}
