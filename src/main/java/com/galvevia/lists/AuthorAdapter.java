/*
 * Binds a list of Author objects to recycled rows showing a cover, name, a dated line, rank and,
 * for studios, an extra label. Each row's child views are looked up once and cached in an
 * AuthorHolder kept in the row's tag. A tap opens AuthorActivity with the author's id, name and
 * rank.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.AuthorActivity;
import com.galvevia.ImageStorage;
import com.galvevia.R;

import java.util.List;

public class AuthorAdapter extends ArrayAdapter<Author> {
    Context context;
    int layoutResourceId;
    List<Author> data = null;
    ImageStorage imgStor;

    public AuthorAdapter(Context context, int layoutResourceId, List<Author> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        imgStor = new ImageStorage();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AuthorHolder holder = null;
        
        // The layout is inflated only when no recycled row is passed in. The context must be an
        // Activity for the inflater cast below.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new AuthorHolder();
            holder.cover  = (ImageView)row.findViewById(R.id.author_list_item_img);
            holder.name   = (TextView)row.findViewById(R.id.author_list_item_name);
            holder.birthDate   = (TextView)row.findViewById(R.id.author_list_item_info);
            holder.rank   = (TextView)row.findViewById(R.id.author_list_item_rank);
            holder.studio   = (TextView)row.findViewById(R.id.author_list_item_studio);
            
            row.setTag(holder);

        }
        else
        {
            holder = (AuthorHolder)row.getTag();
        }
        
        final Author author = data.get(position);
        
        // The cover id completes the image address and is passed to setImg together with the char
        // 't' and true.
        imgStor.setImg("http://media.example/tvurce-img/" + author.cover + ".jpg", holder.cover, author.cover, 't', true);

        holder.name.setText(author.name);
        // Both branches set the studio label's visibility and the date prefix, so a recycled row
        // never keeps the other kind's values. For studio 1 and birthDate D, the line reads "zal.
        // D".
        if (author.studio == 1) { //jedna se o studio
            holder.studio.setVisibility(View.VISIBLE);
            holder.birthDate.setText("zal. " + author.birthDate);
        } else { //jedna se o osobu
            holder.studio.setVisibility(View.GONE);
            holder.birthDate.setText("nar. " + author.birthDate);
        }
        
        holder.rank.setText(author.rank);
        
        // The listener is set on each bind so that a recycled row opens the author now at this
        // position.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, AuthorActivity.class);
                intent.putExtra("AUTHOR_ID", data.get(position).aId); //Id autora
                intent.putExtra("AUTHOR_NAME", data.get(position).name); //Jmeno autora
                intent.putExtra("AUTHOR_RANK", data.get(position).rank); //Rank autora
                context.startActivity(intent);
            }
        });

        return row;
    }
    
    static class AuthorHolder
    {
        ImageView cover;
        TextView  name;
        TextView  birthDate;
        TextView  studio;
        TextView  rank;
    }
}
