package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.grafcetstudio.R;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

    Context context;
    List<WorkItem> items;


    /**
     * Holds the row's child views, so a recycled row skips the findViewById lookups.
     */
    private class ChatViewHolder {
        public RelativeLayout bubbleLayout;
        public ImageView readStateView;
        TextView messageView;
        public TextView sourceView;
        public TextView timeView;
    }

    /**
     * Only context and items are kept, and the adapter reads items directly on every call, so
     * changes to that list show at the next refresh.
     */
    public ChatAdapter(Context context, List<WorkItem> items, GroupMessageStore messageStore,String name) {
        this.context = context;
        this.items = items;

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
        // Returns the index of the first element equal to the item, so for distinct items the id
        // equals the position.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatViewHolder holder;

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_chat, null);
            holder = new ChatViewHolder();
            holder.bubbleLayout = convertView.findViewById(R.id.msg_relative_layout);
            holder.readStateView = convertView.findViewById(R.id.read_state);
            holder.messageView = convertView.findViewById(R.id.chat);
            holder.sourceView = convertView.findViewById(R.id.msg_source);
            holder.timeView = convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        WorkItem g=(WorkItem) getItem(position);
        SpannableString spannable=null;
        boolean b=false;

        if (g.getProjectName().contains("https://") ) {//http link
            List<String> urls=GroupMainActivity.extractUrls(g.getProjectName());
            spannable= new SpannableString(g.getProjectName());
            for(String url:urls) {
                b=true;
                int startIndex = g.getProjectName().indexOf(url);
                int endIndex = startIndex + url.length();
                spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorAccent)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(b) {
                holder.messageView.setText(spannable);
            }
        }else{
            holder.messageView.setText(g.getProjectName());
        }
        holder.sourceView.setText(g.getFrom());
        holder.timeView.setText(g.getTime());

        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();

        // Recycled rows keep earlier LayoutParams rules, so each branch adds its own alignment and
        // removes the opposite one. Otherwise a row reused from the other side would carry both
        // rules.
        if(!g.getFrom().equals(" ")) {
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lps.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.bubbleLayout.setLayoutParams(lps);
            holder.bubbleLayout.setBackgroundResource(R.drawable.shape_chat_text2);
            holder.readStateView.setVisibility(View.INVISIBLE);
        }else{
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lps.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.bubbleLayout.setLayoutParams(lps);
            holder.bubbleLayout.setBackgroundResource(R.drawable.shape_chat_text1);
            holder.readStateView.setVisibility(View.VISIBLE);
            // Clearing the background and image first stops a recycled row from showing the
            // previous item's indicator. With an id of 0 or below, the indicator then stays blank.
            holder.readStateView.setBackgroundResource(0);
            holder.readStateView.setImageDrawable(null);
            // An id of 1 shows the circle_sample background as an animation. Any larger id is
            // passed directly to setImageResource as a drawable resource.
            if(g.getId()==1) {
                holder.readStateView.setBackgroundResource(R.drawable.circle_sample);
                AnimationDrawable animation = (AnimationDrawable) holder.readStateView.getBackground();
                // The AnimationDrawable is started through post, so start() runs from the view's
                // message queue after the bind, once the new background is in place.
                holder.readStateView.post(new Runnable() {
                    @Override
                    public void run() {
                        animation.start();
                    }
                });
            }else if(g.getId()>1)
                holder.readStateView.setImageResource(g.getId());
        }

        return convertView;
    }

}
