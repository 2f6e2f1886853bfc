/*
 * Supplies a pager with one page per news item, each showing the cover image, title, date and a
 * 23-word teaser. Pages are built in instantiateItem and removed in destroyItem, with the page
 * view itself serving as the key the pager compares in isViewFromObject. Tapping the image frame,
 * text area or teaser opens NewsActivity with that item's fields as extras.
 */
package com.galvevia.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevia.ImageStorage;
import com.galvevia.NewsActivity;
import com.galvevia.R;

import java.util.List;

public class ImgSliderAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<News> data;
    private ImageStorage imgStor;

    public ImgSliderAdapter(Context context, List<News> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        imgStor = new ImageStorage(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view instantiateItem returned, so removing it undoes that addView.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        // Inflated against the pager for layout parameters but attached only by the addView below.
        View imageLayout = inflater.inflate(R.layout.sliding_image_layout, view, false);
        assert imageLayout != null;
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        final TextView titleTv = (TextView) imageLayout.findViewById(R.id.title);
        TextView textTv = (TextView) imageLayout.findViewById(R.id.text);
        TextView dateTv = (TextView) imageLayout.findViewById(R.id.date);

        final int pos = position;
        FrameLayout frame = (FrameLayout) imageLayout.findViewById(R.id.news);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callIntent(pos);
            }
        });

        LinearLayout textArea = (LinearLayout) imageLayout.findViewById(R.id.text_area);

        textArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callIntent(pos);
            }
        });
        textTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callIntent(pos);
            }
        });

        // anotation cuts the text to 23 space-separated words and adds "..." when it is longer,
        // then renders it as HTML.
        textTv.setText(data.get(position).anotation(23));
        dateTv.setText(data.get(position).date);
        titleTv.setText(data.get(position).title);

        imgStor.setImg(data.get(position).cover, imageView, data.get(position).id, 'n', true);

        // Index 0 puts the new page first among the container's children; the same view is
        // returned as the page key.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    private void callIntent(int pos){
        // Each extra copies one field of the item at pos under a NEW_ key.
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("NEW_ID", data.get(pos).id);
        intent.putExtra("NEW_TITLE", data.get(pos).title);
        intent.putExtra("NEW_DATE", data.get(pos).date);
        intent.putExtra("NEW_IMG", data.get(pos).cover);
        intent.putExtra("NEW_TEXT", data.get(pos).text);
        context.startActivity(intent);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view as its key object.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
        return null;
    }
}
