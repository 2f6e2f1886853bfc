/*
 * Shows one anime in a tabbed screen. onCreate reads the ID, name, rank and a rank-request flag
 * from the launching intent's extras, fills the title and rank labels, and binds six fragments to
 * a ViewPager that the tab strip follows. Fragments read the anime ID, the type character 'a' and
 * the rank flag back through the public getters. Each opening also records the ID in a
 * recent-history string in the default shared preferences.
 */
package com.galvevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvevia.fragments.anime.AnimeAuthorsFragment;
import com.galvevia.fragments.anime.AnimeCharactersFragment;
import com.galvevia.fragments.anime.AnimeCommentsFragment;
import com.galvevia.fragments.anime.AnimeInfoFragment;
import com.galvevia.fragments.anime.AnimeRecommendationFragment;
import com.galvevia.fragments.anime.AnimeStatisticFragment;
import com.galvevia.lists.TabViewAdapter;

public class AnimeActivity extends BasicMain{

	private TextView animeName;
	private TextView animeRank;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabViewAdapter adapter;
    /**
     * Unboxed from the ANIME_ID extra, which must hold an Integer; a missing extra throws in
     * onCreate.
     */
    private int ANIME_ID;


    private String ANIME_RANK;
	private String ANIME_NAME;
    /**
     * Stays null when the intent has no extras, because onCreate assigns it only inside the bundle
     * check.
     */
    private Boolean RANK_REQUEST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_anime);

		Intent inIntent = getIntent();
		Bundle bundle = inIntent.getExtras();
		if (bundle != null) {
			ANIME_ID = (int) bundle.get("ANIME_ID");
			ANIME_NAME = (String) bundle.get("ANIME_NAME");
			ANIME_RANK = (String) bundle.get("ANIME_RANK");
            // The flag is true only for a String extra equal to "true". A missing extra throws on
            // the null, and a non-String value fails the cast; the catch turns both into false.
            try {
                if (((String)bundle.get("RANK_REQUEST")).equals("true")) {
                    RANK_REQUEST = true;
                } else {
                    RANK_REQUEST = false;
                }
            } catch (Exception e) {
                RANK_REQUEST = false;
            }
		}
		animeName = (TextView) findViewById(R.id.anime_title);
		animeName.setText(ANIME_NAME);

		animeRank = (TextView) findViewById(R.id.anime_rank);
		animeRank.setText(ANIME_RANK);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

        editLastAnimeID();
	}

    // Keeps a dash-separated list of the last opened anime IDs (at most five, newest last).
    private void editLastAnimeID() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String lastAnimeId =  sharedPref.getString("prefAnimeLastId", "");
        String[] idArr = lastAnimeId.split("-");
        String newlastAnimeId = "";

        // An empty history is handled first because splitting an empty string yields one empty
        // element, not zero.
        if (lastAnimeId.equals("")) {
            newlastAnimeId = String.valueOf(ANIME_ID);
        } else if(idArr.length  < 5){
                for(int i = 0; i < idArr.length; i++) {
                    if (!String.valueOf(ANIME_ID).equals(idArr[i])) {
                        newlastAnimeId += idArr[i] +"-";
                    }
                }
                newlastAnimeId += String.valueOf(ANIME_ID);
        } else {
            // Starting at index 1 drops the oldest entry, e.g. "3-7-9-12-15" opening 20 gives
            // "7-9-12-15-20".
            for(int i = 1; i < idArr.length; i++) {
                if(!String.valueOf(ANIME_ID).equals(idArr[i])){
                    newlastAnimeId += idArr[i] +"-";
                }
            }
            newlastAnimeId += String.valueOf(ANIME_ID);
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("prefAnimeLastId", newlastAnimeId);
        editor.commit();
    }


    public int getDataInFragmentAnimeID(){
        return ANIME_ID;
    }

    public char getType() {
        return 'a';
    }

    public Boolean getRankRequest() {
        return RANK_REQUEST;
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewAdapter(getSupportFragmentManager());
		adapter.addFrag(new AnimeInfoFragment(), "Info");
		adapter.addFrag(new AnimeStatisticFragment(), "Statistika");
        adapter.addFrag(new AnimeCommentsFragment(), "Komentáře");
		adapter.addFrag(new AnimeCharactersFragment(), "Postavy");
        adapter.addFrag(new AnimeAuthorsFragment(), "Autoři");
        adapter.addFrag(new AnimeRecommendationFragment(), "Podobná a příbuzná anime");
        viewPager.setAdapter(adapter);
        // A limit of the count minus one keeps every tab's fragment alive while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }
}
