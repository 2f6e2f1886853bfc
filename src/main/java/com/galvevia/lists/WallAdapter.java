/*
 * Binds a list of Wall entries to list rows. Each row is inflated once and then recycled, with its
 * child views cached in a WallHolder stored as the row's tag. Binding loads the avatar through
 * ImageStorage and fills the title, date and optional info line. It then attaches click listeners:
 * the avatar container opens the poster's profile by uId, while the title container and the info
 * line both run the entry's Action.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvevia.ImageStorage;
import com.galvevia.ProfileActivity;
import com.galvevia.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class WallAdapter extends ArrayAdapter<Wall> {
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    Context context;
    int layoutResourceId;
    /**
     * The same list given to ArrayAdapter; the click listeners read entries from it by position at
     * the moment of the tap.
     */
    List<Wall> data = null;
    /**
     * One ImageStorage is created per adapter and shared by every row it binds.
     */
    ImageStorage imgStor;

    public WallAdapter(Context context, int layoutResourceId, List<Wall> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        imgStor = new ImageStorage();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WallHolder holder;
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WallHolder();
            holder.avatar = (CircleImageView) row.findViewById(R.id.wall_list_item_img);
            holder.title = (TextView) row.findViewById(R.id.wall_title);
            holder.date = (TextView) row.findViewById(R.id.wall_date);
            holder.info = (TextView) row.findViewById(R.id.wall_info);

            row.setTag(holder);
        }
        else
        {
            holder = (WallHolder) row.getTag();
        }

        Wall wallItem = data.get(position);

        // The values male and female pick a stock picture; any other value is taken as an avatar
        // name and becomes the file name, so abc loads abc.jpg from the avatar path.
        if(wallItem.avatar.equals("male")){
            imgStor.setImg("http://media.example/design/unknown-male.jpg", holder.avatar, wallItem.avatar, 'u', true);
        }
        else if(wallItem.avatar.equals("female")){
            imgStor.setImg("http://media.example/design/unknown-female.jpg", holder.avatar, wallItem.avatar, 'u', true);
        }
        else{
            imgStor.setImg("http://media.example/avatar/" + wallItem.avatar + ".jpg", holder.avatar, wallItem.avatar, 'u', true);
        }

        holder.title.setText(wallItem.getTitle());
        holder.date.setText(wallItem.date);
        // Visibility is set in both branches because a recycled row may still carry the previous
        // entry's state; GONE also removes the line's space.
        if(!wallItem.moreInfoText.isEmpty()){
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(wallItem.getInfo());
        }
        else{
            holder.info.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, replacing those from the row's earlier use, so
        // each one captures the current position.
        row.findViewById(R.id.wall_list_item_avatar_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("USER_ID", data.get(position).uId);
                context.startActivity(intent);
            }
        });

        row.findViewById(R.id.wall_title_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.get(position).Action(context);
            }
        });

        row.findViewById(R.id.wall_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.get(position).Action(context);
            }
        });

        return row;
    }

    static class WallHolder
    {
        CircleImageView avatar;
        TextView title;
        TextView date;
        TextView info;
    }


}
