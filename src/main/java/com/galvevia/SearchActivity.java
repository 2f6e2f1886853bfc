/*
 * Reads the query from the SEARCH_STRING extra and shows four result fragments as tabs; each
 * fragment reads the query back through getDataInFragment(). The toolbar SearchView does not
 * update these fragments. Submitting a query starts a new instance of this activity and finishes
 * the current one. The query is held for the whole life of the activity.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;

import com.galvevia.fragments.search.SearchAnimeFragment;
import com.galvevia.fragments.search.SearchAuthorFragment;
import com.galvevia.fragments.search.SearchCharacterFragment;
import com.galvevia.fragments.search.SearchUserFragment;
import com.galvevia.lists.TabViewAdapter;

/**
 * Search results in four tabs. The fragments read the query through getDataInFragment() when
 * their views are created. BasicMain leaves the toolbar search box to this screen: a new query
 * starts this screen again with the new SEARCH_STRING.
 */
public class SearchActivity extends BasicMain {

    private TabViewAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String searchString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);

        // This is null when the intent has no SEARCH_STRING extra, and the fragments then get null
        // from getDataInFragment().
        searchString = getIntent().getStringExtra("SEARCH_STRING");

        SearchView search = (SearchView) findViewById(R.id.mySearchView);
        search.setQueryHint(getResources().getString(R.string.search_hint_text));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new activity with the new extra, followed by finish() on this one, rebuilds
                // every tab with the new query. It also leaves a single search screen on the back
                // stack, not one per submitted query.
                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                intent.putExtra("SEARCH_STRING", query);
                startActivity(intent);
                finish();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing without submitting changes nothing; only a submit starts a new search.
                return false;
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewAdapter(getSupportFragmentManager());
        adapter.addFrag(new SearchAnimeFragment(), "Anime");
        adapter.addFrag(new SearchUserFragment(), "Uživatelé");
        adapter.addFrag(new SearchAuthorFragment(), "Tvůrci");
        adapter.addFrag(new SearchCharacterFragment(), "Postavy");
        viewPager.setAdapter(adapter);
        // An offscreen limit of 3 keeps all four result fragments alive, so swiping between tabs
        // does not destroy one and run its onCreateView again.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }

    public String getDataInFragment() {
        // Returns the query as it was when this activity was created; a later submit never changes
        // it here.
        return searchString;
    }
}
