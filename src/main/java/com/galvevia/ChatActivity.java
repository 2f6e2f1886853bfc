/*
 * Builds a two-page ViewPager with the map fragment first and the conversation list second, binds
 * the TabLayout to it, then opens the page given by the intent's TAB_POSITION extra, which
 * defaults to 1.
 */
package com.galvevia;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.galvevia.fragments.chat.ChatListFragment;
import com.galvevia.fragments.chat.ChatMapFragment;
import com.galvevia.lists.TabViewAdapter;

/**
 * Friends map (tab 0) and the conversation list (tab 1). Map notifications pass TAB_POSITION 0;
 * the chat entry points pass nothing and get the conversation list.
 */
public class ChatActivity extends BasicMain {

    private TabViewAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int TAB_POSITION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);

        // The default of 1 picks the second page added in setupViewPager. Only 0 and 1 name a page
        // here.
        TAB_POSITION = getIntent().getIntExtra("TAB_POSITION", 1);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Called after setupWithViewPager so that the tab strip follows the pager to this page.
        viewPager.setCurrentItem(TAB_POSITION);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewAdapter(getSupportFragmentManager());
        adapter.addFrag(new ChatMapFragment(), "Mapa");
        adapter.addFrag(new ChatListFragment(), "Chat");
        viewPager.setAdapter(adapter);
        // A limit of count - 1 (1 here) keeps both fragments alive, so moving between the tabs
        // does not destroy and rebuild the other page.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }
}
