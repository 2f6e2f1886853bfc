/*
 * Shows one author in a tabbed screen. onCreate reads the author ID, name and rank from the intent
 * extras, sets the title and rank labels, and binds three fragments to a ViewPager that the tab
 * strip follows. Fragments read the ID and name back through the public getters. The comments tab
 * reuses the anime comments fragment class, and getType returns 't' here where the anime screen
 * returns 'a'.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvevia.fragments.anime.AnimeCommentsFragment;
import com.galvevia.fragments.author.AuthorCreationFragment;
import com.galvevia.fragments.author.AuthorInfoFragment;
import com.galvevia.lists.TabViewAdapter;

public class AuthorActivity extends BasicMain{

	private TextView authorName;
	private TextView authorRank;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabViewAdapter adapter;
    private int AUTHOR_ID;

    private String AUTHOR_RANK;
	private String AUTHOR_NAME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_author);

		Intent inIntent = getIntent();
		Bundle bundle = inIntent.getExtras();
		if (bundle != null) {
			// The AUTHOR_ID extra must hold an Integer; unboxing a missing one throws.
			AUTHOR_ID = (int) bundle.get("AUTHOR_ID");
			AUTHOR_NAME = (String) bundle.get("AUTHOR_NAME");
			AUTHOR_RANK = (String) bundle.get("AUTHOR_RANK");
		}
		authorName = (TextView) findViewById(R.id.author_title);
		authorName.setText(AUTHOR_NAME);

		authorRank = (TextView) findViewById(R.id.author_rank);
		authorRank.setText(AUTHOR_RANK);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}


    public String getNameInFragmentAuthorID(){
        return AUTHOR_NAME;
    }

    public int getDataInFragmentAuthorID(){
        return AUTHOR_ID;
    }

    public char getType() {
        return 't';
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewAdapter(getSupportFragmentManager());
		adapter.addFrag(new AuthorInfoFragment(), "Info");
        adapter.addFrag(new AnimeCommentsFragment(), "Komentáře");
        adapter.addFrag(new AuthorCreationFragment(), "Tvorba");
        viewPager.setAdapter(adapter);
        // With three tabs the limit is two, so every fragment stays created while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }
}
