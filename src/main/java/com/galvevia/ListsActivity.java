/*
 * Shows an anime list and a character list as two swipeable tabs in a ViewPager. It opens on the
 * tab given by the TAB_POSITION extra, or the first tab when there are no extras. The tab strip is
 * bound to the pager, so tapping a tab and swiping stay in step.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.galvevia.fragments.lists.ListsAnimelistFragment;
import com.galvevia.fragments.lists.ListsCharacterlistFragment;
import com.galvevia.lists.TabViewAdapter;

public class ListsActivity extends BasicMain {
    private TabViewAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int TAB_POSITION;

    private int uid;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);

        Intent inIntent = getIntent();
        Bundle bundle = inIntent.getExtras();
        if (bundle != null) {
            TAB_POSITION = (Integer) bundle.get("TAB_POSITION");
        }else{
            TAB_POSITION = 0;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The current page is set after the tabs are bound, so the tab strip shows the same
        // selection.
        viewPager.setCurrentItem(TAB_POSITION);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewAdapter(getSupportFragmentManager());
        adapter.addFrag(new ListsAnimelistFragment(), "Animelist");
        adapter.addFrag(new ListsCharacterlistFragment(), "Characterlist");
        viewPager.setAdapter(adapter);
        // An offscreen limit of count - 1 (here 1) keeps both fragments alive, so switching tabs
        // does not recreate them.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }
}
