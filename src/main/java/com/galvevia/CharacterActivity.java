/*
 * Shows one character's name and rank from the launching intent's extras above four swipeable
 * tabs: info, statistics, comments and related anime. The id and name read here are exposed by
 * public getters for code holding this activity.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvevia.fragments.anime.AnimeCommentsFragment;
import com.galvevia.fragments.character.CharacterInfoFragment;
import com.galvevia.fragments.character.CharacterRelatedAnimeFragment;
import com.galvevia.fragments.character.CharacterStatisticFragment;
import com.galvevia.lists.TabViewAdapter;

public class CharacterActivity extends BasicMain {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView animeName, animeRank;
    private int CHARACTER_ID;
    private String CHARACTER_NAME, CHARACTER_RANK;
    private TabViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime);


        // Without extras the id stays 0 and the name and rank stay null.
        Intent inIntent = getIntent();
        Bundle bundle = inIntent.getExtras();
        if (bundle != null) {
            CHARACTER_ID = (int) bundle.get("CHARACTER_ID");
            CHARACTER_NAME = (String) bundle.get("CHARACTER_NAME");
            CHARACTER_RANK = (String) bundle.get("CHARACTER_RANK");
        }
        animeName = (TextView) findViewById(R.id.anime_title);
        animeName.setText(CHARACTER_NAME);
        animeRank = (TextView) findViewById(R.id.anime_rank);
        animeRank.setText(CHARACTER_RANK);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Must follow setupViewPager, since the tabs take their titles from the pager's adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    public int getDataInFragmentCharacterID() {

        return CHARACTER_ID;
    }

    public String getNameInFragmentCharacterID() {

        return CHARACTER_NAME;
    }

    /**
     * Returns the fixed char 'p' whatever the character.
     */
    public char getType() { return 'p'; }


    private void setupViewPager(ViewPager viewPager) {

        adapter = new TabViewAdapter(getSupportFragmentManager());
        adapter.addFrag(new CharacterInfoFragment(), "Info");
        adapter.addFrag(new CharacterStatisticFragment(), "Statistika");
        adapter.addFrag(new AnimeCommentsFragment(), "Komentáře");
        adapter.addFrag(new CharacterRelatedAnimeFragment(), "Příbuzná anime");
        viewPager.setAdapter(adapter);
        // A limit of count-1, here 3, keeps all four tab pages alive so switching tabs doesn't
        // rebuild them.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }

}
