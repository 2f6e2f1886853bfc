/*
 * Shows three recommendation lists as swipeable tabs and opens on the tab given by the
 * TAB_POSITION extra, or on the first tab when the intent has no extras.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.galvevia.fragments.recommendation.CommingRecommendationFragment;
import com.galvevia.fragments.recommendation.ThisYearRecommendationFragment;
import com.galvevia.fragments.recommendation.UserRecommendationFragment;
import com.galvevia.lists.TabViewAdapter;

public class RecommendationActivity extends BasicMain {

    private TabViewAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int TAB_POSITION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);

        Intent inIntent = getIntent();
        Bundle bundle = inIntent.getExtras();
        if (bundle != null) {
            TAB_POSITION = (int) bundle.get("TAB_POSITION");
        } else {
            TAB_POSITION = 0;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is set before setupWithViewPager so the tab strip is built from its three
        // titles; setCurrentItem then selects the requested tab, e.g. 2 opens the third.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(TAB_POSITION);
    }

    private void setupViewPager(ViewPager viewPager) {

        adapter = new TabViewAdapter(getSupportFragmentManager());

        adapter.addFrag(new UserRecommendationFragment(), "Doporučená anime");
        adapter.addFrag(new CommingRecommendationFragment(), "Aktuálně vychází");
        adapter.addFrag(new ThisYearRecommendationFragment(), "Letos vyšlo");

        viewPager.setAdapter(adapter);
        // With three tabs the limit is 2, so all three fragments stay alive while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }
}
