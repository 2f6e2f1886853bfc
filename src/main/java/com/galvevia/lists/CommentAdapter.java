/*
 * Binds comments to list rows, showing avatar, nick, date, an optional rank and the text rendered
 * from HTML. Long comments start collapsed to their preview; tapping the row flips the comment's
 * show flag, rewrites that row's text and "more" label in place, then passes the ListView to
 * ListUtils.setDynamicHeight. Because the flag lives on the Comment, a row rebuilt later by
 * getView shows the same expanded or collapsed state.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.ImageStorage;
import com.galvevia.ListUtils;
import com.galvevia.R;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment>{
    ImageStorage imgStor;
    /**
     * Cast to Activity in getView to get its layout inflater, so it must be an Activity.
     */
    Context context;
    int layoutResourceId;
    List<Comment> data;
    /**
     * The ListView handed to ListUtils.setDynamicHeight after each expand or collapse.
     */
    ListView view;

    public CommentAdapter(Context context, int layoutResourceId, List<Comment> data, ListView view){
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.view = view;
        imgStor = new ImageStorage();
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CommentHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // Inflated with the parent for its layout parameters but not attached, as an adapter
            // row must be.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CommentHolder();
            holder.avatar = (ImageView)row.findViewById(R.id.comment_list_item_img);
            holder.nick = (TextView)row.findViewById(R.id.comment_list_item_nick);
            holder.date = (TextView)row.findViewById(R.id.comment_list_item_date);
            holder.rank = (TextView)row.findViewById(R.id.comment_list_item_rank);
            holder.text = (TextView)row.findViewById(R.id.comment_list_item_comment);
            holder.moreText = (TextView)row.findViewById(R.id.comment_list_item_comment_more);

            row.setTag(holder);
        }
        else
        {
            holder = (CommentHolder)row.getTag();
        }

        Comment comment = data.get(position);
        // Called on every bind, so a reused row loads the avatar of the comment it now shows.
        imgStor.setImgInActivity(comment.avatar, comment.nick, holder.avatar, 'u', true);

        holder.nick.setText(comment.nick);
        holder.date.setText(comment.date);
        // Only a non-empty rank makes the rank view visible. A null rank also counts as non-empty
        // here. An empty rank hides the view a recycled row may still show.
        if(!"".equals(comment.rank)){
            holder.rank.setVisibility(View.VISIBLE);
            holder.rank.setText(comment.rank);
        } else holder.rank.setVisibility(View.GONE);
        // A long comment is bound as its show flag says, full or collapsed with the "more" label.
        // Short comments hide the "more" label because there is nothing to expand.
        if(comment.moreText){
            holder.text.setText(Html.fromHtml(comment.show ? comment.text : comment.shortText));
            holder.moreText.setVisibility(comment.show ? View.GONE : View.VISIBLE);
        } else {
            holder.text.setText(Html.fromHtml(comment.text));
            holder.moreText.setVisibility(View.GONE);
        }

        // A fresh listener is set on each bind, so a recycled row acts on the position it now
        // shows rather than the one it was built for.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on short comments do nothing. For long ones the clicked row's views are
                // updated directly without notifyDataSetChanged, and the show flag is written so
                // getView agrees on the next bind.
                if(data.get(position).moreText){
                    if(!data.get(position).show) {
                        TextView moreText = (TextView) v.findViewById(R.id.comment_list_item_comment_more);
                        TextView comment = (TextView) v.findViewById(R.id.comment_list_item_comment);
                        moreText.setVisibility(View.GONE);
                        comment.setText(Html.fromHtml(data.get(position).text));
                        data.get(position).show = true;
                    } else {
                        TextView moreText = (TextView) v.findViewById(R.id.comment_list_item_comment_more);
                        TextView comment = (TextView) v.findViewById(R.id.comment_list_item_comment);
                        moreText.setVisibility(View.VISIBLE);
                        comment.setText(Html.fromHtml(data.get(position).shortText));
                        data.get(position).show = false;
                    }
                    // Runs after the text changes, since expanding or collapsing alters the row's
                    // height.
                    ListUtils.setDynamicHeight(view);
                }
            }
        });

        return row;
    }

    static class CommentHolder
    {
        ImageView avatar;
        TextView nick;
        TextView date;
        TextView rank;
        TextView text;
        TextView moreText;
    }
}
