/*
 * Feeds chat messages to a list view, one row per message, drawing the user's own messages on the
 * right with an orange bubble and everyone else's on the left with a dark bubble. getView reuses
 * rows through a ViewHolder kept in the row's tag, then setAlignment styles the row and setAvatar
 * loads the picture into the avatar on the matching side. The adapter reads from the list handed
 * to its constructor, so refill and the add methods change what is shown, and only refill also
 * triggers a redraw.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevia.ImageStorage;
import com.galvevia.R;

import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
	/**
	 * Held as an Activity because getView asks it for the inflater service and setAlignment reads
	 * colours from its resources.
	 */
	private Activity context;
	/**
	 * The same list is given to ArrayAdapter, but getCount and getItem read this field, so it
	 * decides which rows exist.
	 */
	private final List<ChatMessage> chatMessages;
    ImageStorage imgStor;

	public ChatMessageAdapter(Activity context, int layoutResourceId, List<ChatMessage> chatMessages) {
		super(context, layoutResourceId, chatMessages);
		this.context = context;
		this.chatMessages = chatMessages;
        imgStor = new ImageStorage();
	}

	public int getCount() {
		return chatMessages != null ? chatMessages.size() : 0;
	}

	public ChatMessage getItem(int position) {
		return chatMessages != null ? chatMessages.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage chatMessage = getItem(position);
        LayoutInflater vi = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied; the holder is built once here and found again through the tag when the row
            // is reused.
            convertView = vi.inflate(R.layout.chating_list_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean myMsg = chatMessage.isMe;

        setAlignment(holder, myMsg);

        if (myMsg) {
            // The avatar string is passed both as the value setAvatar tests and as the nick handed
            // to ImageStorage.
            setAvatar(chatMessage.avatar, holder.rightAvatar, chatMessage.avatar);
        } else {
            setAvatar(chatMessage.avatar, holder.leftAvatar, chatMessage.avatar);
        }

        holder.txtMessage.setText(chatMessage.message);
        holder.txtInfo.setText(chatMessage.dateTime);

        return convertView;
    }

    /**
     * Clears and refills the same list object, so the adapter keeps its reference, then redraws.
     */
    public void refill(List<ChatMessage> newData) {
        chatMessages.clear();
        chatMessages.addAll(newData);
        notifyDataSetChanged();
    }

    /**
     * Overrides ArrayAdapter.add and, unlike it, does not call notifyDataSetChanged, so new rows
     * show only after the next redraw, such as a refill.
     */
    public void add(ChatMessage message){
        chatMessages.add(message);
    }

    public void add(List<ChatMessage> messages){
        chatMessages.addAll(messages);
    }

    /**
     * Both branches set both sides, hiding one avatar container and showing the other and pushing
     * the bubble, message and info text to the same edge, so nothing from a recycled row's earlier
     * message survives.
     */
    private void setAlignment(ViewHolder holder, boolean isMe) {
        if (isMe) {

            holder.leftAvatarContainer.setVisibility(View.GONE);
            holder.rightAvatarContainer.setVisibility(View.VISIBLE);
            holder.contentWithBG.setBackgroundResource(R.drawable.chat_bubble_orange);

            holder.txtMessage.setTextColor(context.getResources().getColor(R.color.chatTextBlack));

            // The casts hold only while these views sit inside a LinearLayout, and the gravity
            // change takes effect only because the params are written back with setLayoutParams.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(layoutParams);
        } else {

            holder.leftAvatarContainer.setVisibility(View.VISIBLE);
            holder.rightAvatarContainer.setVisibility(View.GONE);
            holder.contentWithBG.setBackgroundResource(R.drawable.chat_bubble_dark);

            holder.txtMessage.setTextColor(context.getResources().getColor(R.color.textColorPrimary));

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(layoutParams);
        }
    }

    /**
     * The first argument is matched against "male" and "female" to pick a stock picture; any other
     * value becomes the file name in the avatar URL, so "abc" loads the avatar path ending in
     * abc.jpg. A null value throws from equals.
     */
    private void setAvatar(String sex, ImageView avatar, String nick) {
        if (sex.equals("male")) {
            imgStor.setImg("http://galvevia.example/design/unknown-male.jpg", avatar, nick, 'u', true);
        } else if (sex.equals("female")) {
            imgStor.setImg("http://galvevia.example/design/unknown-female.jpg", avatar, nick, 'u', true);
        } else {
            imgStor.setImg("http://galvevia.example/avatar/" + sex + ".jpg", avatar, nick, 'u', true);
        }
    }

    /**
     * Looks up each child view once per inflated row so later binds skip findViewById.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);

        holder.leftAvatarContainer = (RelativeLayout) v.findViewById(R.id.user_left_avatar_container);
        holder.rightAvatarContainer = (RelativeLayout) v.findViewById(R.id.user_right_avatar_container);

        holder.leftAvatar = (ImageView) v.findViewById(R.id.user_left_img);
        holder.rightAvatar = (ImageView) v.findViewById(R.id.user_right_img);
        return holder;
    }

    private static class ViewHolder {
        public TextView txtMessage;
        public LinearLayout content;
        public LinearLayout contentWithBG;
        public TextView txtInfo;
        public ImageView leftAvatar;
        public ImageView rightAvatar;
        public RelativeLayout leftAvatarContainer;
        public RelativeLayout rightAvatarContainer;
    }
}
