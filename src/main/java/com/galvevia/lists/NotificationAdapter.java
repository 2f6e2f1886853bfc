/*
 * Binds a list of Notification items to rows that show each item's icon, title and text. A tap on
 * a row runs that item's Action. Rows are recycled through a holder kept in the view tag.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.ImageStorage;
import com.galvevia.R;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

	Context context;
	int layoutResourceId;
	ImageStorage imgStor;
	List<Notification> data;

	public NotificationAdapter(Context context, int layoutResourceId, List<Notification> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		imgStor = new ImageStorage();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NotificationHolder holder;

		if (row == null) {
			// The context has to be an Activity. Any other Context makes this cast throw
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new NotificationHolder();
			holder.actionImg = (ImageView) row.findViewById(R.id.action_img);
			holder.actionTitle = (TextView) row.findViewById(R.id.action_title);
			holder.actionText = (TextView) row.findViewById(R.id.action_text);

			// Keeping the holder in the tag lets a recycled row skip the findViewById lookups.
			row.setTag(holder);
		} else {
			holder = (NotificationHolder) row.getTag();
		}

		// The row is filled from the item's own getIcon, getTitle and getText, so what a row shows
		// depends only on its type and fields.
		Notification notif = data.get(position);
		
		holder.actionImg.setImageResource(notif.getIcon());
		holder.actionTitle.setText(notif.getTitle());
		holder.actionText.setText(notif.getText());

		// Each call sets a new listener, which replaces the one a recycled row had. The item is
		// looked up at tap time, so the tap acts on whatever sits at this index then.
		row.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				data.get(position).Action(context);
			}
		});

		return row;
	}
	
	/**
	 * data is the list given to super, so the adapter sees the new items. newData must not be that
	 * same list, or clear empties it first.
	 */
	public void refill(List<Notification> newData) {
        data.clear();
        data.addAll(newData);
        notifyDataSetChanged();
    }

	static class NotificationHolder {
		ImageView actionImg;
		TextView actionText, actionTitle;
	}
}
