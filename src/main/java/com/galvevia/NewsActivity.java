/*
 * Shows one news item passed in by the launching intent: its image, title, date and HTML body. The
 * values come from the NEW_ID, NEW_TITLE, NEW_DATE, NEW_IMG and NEW_TEXT extras and stay null when
 * no extras are sent. The toolbar's navigation arrow closes the screen by finishing the activity.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NewsActivity extends BasicMain {

	private String NEW_ID;
	private String NEW_TITLE;
	private String NEW_DATE;
	private String NEW_IMG;
	private String NEW_TEXT;
	ImageStorage imgStor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		

		
		 imgStor=new ImageStorage();
		ImageView imageView=(ImageView)findViewById(R.id.image);
		TextView titleTv=(TextView)findViewById(R.id.new_title);
		TextView dateTv=(TextView)findViewById(R.id.date);
		TextView textTv=(TextView)findViewById(R.id.text);
		Intent inIntent=getIntent();
		Bundle bundle=inIntent.getExtras();
		if(bundle!=null)
        {
        	// Each extra is cast to String, so a value of another type stored under one of these
        	// keys throws ClassCastException.
        	NEW_ID = (String)bundle.get("NEW_ID");
            NEW_TITLE = (String)bundle.get("NEW_TITLE");
            NEW_DATE = (String)bundle.get("NEW_DATE");
            NEW_IMG = (String)bundle.get("NEW_IMG");
            NEW_TEXT = (String)bundle.get("NEW_TEXT");
        }
		 Log.w("title"+NEW_TITLE, "title"+NEW_TITLE);
		// The image is loaded through ImageStorage using the item id alongside the image value.
		imgStor.setImg(NEW_IMG, imageView, NEW_ID, 'n',true);
		// The body is parsed as HTML so its markup renders as styled text instead of raw tags.
		textTv.setText(Html.fromHtml(NEW_TEXT));
		dateTv.setText(NEW_DATE);
		titleTv.setText(NEW_TITLE);
		 		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		 getSupportActionBar().setDisplayShowHomeEnabled(true);
			 final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			 // finish() returns to whatever screen launched this one rather than starting a
			 // declared parent activity.
			 toolbar.setNavigationOnClickListener(new   View.OnClickListener(){               
			           @Override
			           public void onClick(View v) {
			              finish();
			           }
			       });
	}
	
	
}
