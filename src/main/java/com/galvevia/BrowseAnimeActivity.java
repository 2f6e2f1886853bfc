/*
 * Shows a paged, endlessly scrolling list of anime from the server, narrowed by thirteen on/off
 * tags the user picks in a checkbox dialog. onCreate restores the tags from shared preferences and
 * starts a BrowseTask, which posts the action, user id, token, current row count and the joined
 * tags, then appends the returned page in onPostExecute. Scrolling to the end starts the next task
 * while flagLoading is false and the last page grew the list. Confirming the dialog saves the
 * tags, empties the list and loads again from count zero.
 */
package com.galvevia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowseAnimeActivity extends BasicMain {


    /**
     * The task in flight, or null once onPostExecute has run; the filter dialog and onDestroy
     * cancel it when present.
     */
    private BrowseTask browseTask;
    /**
     * Stays null until the first completed task creates it over animeArray; later results only
     * notify it.
     */
    private AnimeAdapter ad;
    private AlertDialog dialog;

    /**
     * Every row loaded so far for the current filter; tasks append to it and confirming the dialog
     * clears it.
     */
    private List<Anime> animeArray;
    /**
     * True from the moment a scroll-triggered load starts until onPostExecute, so further scroll
     * events don't start a second task.
     */
    private boolean flagLoading;

    /**
     * One entry per tag in the dialog's order, 1 when the tag is chosen and 0 otherwise; the size
     * 13 must match the keys in loadFilter and saveFilter and the arrays in filterDialog.
     */
    private int[] filter = new int[13];
    /**
     * Working copy edited by the dialog; it replaces filter only when OK is pressed, so the other
     * button leaves the filter untouched.
     */
    private int[] filterTemp;
    private boolean[] itemsSelect;

    private ListView lv;
    private LinearLayout loading;
    private LinearLayout dynmicLoading;
    private View includedLayout;

    private FloatingActionButton fab;

    /**
     * count is the number of rows loaded and is sent as the offset of the next page; countBefore
     * is the size before the last append, so equal values mean the last page added nothing.
     */
    private int count, countBefore;
    private int uid;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_lists);

        animeArray = new ArrayList<>();
        count = 0;
        countBefore = 0;
        flagLoading = false;
        ad = null;

        // uid defaults to 0 and token to an empty string when nothing is stored.
        SharedPreferences sharedPref =  getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");

        includedLayout = (View) findViewById(R.id.id_of_list);
        TextView listName = (TextView)includedLayout.findViewById(R.id.list_name);
        listName.setVisibility(View.GONE);
        loading = (LinearLayout) findViewById(R.id.loading_progress_layout);
        dynmicLoading = (LinearLayout) findViewById(R.id.dynamic_loading);

        lv = (ListView)includedLayout.findViewById(R.id.list);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen, e.g. 20 rows with the first visible at 12
                // and 8 visible gives 12+8 = 20; the zero check keeps an empty list from firing.
                if (firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0)
                {
                    if(flagLoading == false)
                    {
                        // Once a page comes back empty, count equals countBefore and no more
                        // requests are made until the filter changes.
                        if(countBefore!=count)
                        {
                            flagLoading = true;
                            dynmicLoading.setVisibility(View.VISIBLE);
                            browseTask = new BrowseTask(getApplication());
                            browseTask.execute((Void) null);
                        }
                    }
                }
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDialog();
            }
        });

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.nav_browse));
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        // The filter must be loaded before the first task, which reads it through filterToString.
        loadFilter();
        browseTask = new BrowseTask(this);
        browseTask.execute((Void) null);
    }

    /**
     * Joins the tag values with colons, e.g. tags one and three chosen gives
     * 1:0:1:0:0:0:0:0:0:0:0:0:0.
     */
    private String filterToString()
    {
        String temp = "";
        for(int i = 0; i < filter.length; i++)
            if(i==0)
                temp += filter[i];
            else
                temp += ":"+filter[i];
        return temp;
    }

    /**
     * Each tag has its own key and defaults to 0, so a first run has no tag chosen; the index
     * order must match saveFilter and the dialog labels.
     */
    private void loadFilter()
    {
        SharedPreferences sharedPref =  getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        filter[0] = sharedPref.getInt("browAkcni", 0);
        filter[1] = sharedPref.getInt("browDobrodruzne", 0);
        filter[2] = sharedPref.getInt("browFantasy", 0);
        filter[3] = sharedPref.getInt("browKomedie", 0);
        filter[4] = sharedPref.getInt("browMecha", 0);
        filter[5] = sharedPref.getInt("browMagie", 0);
        filter[6] = sharedPref.getInt("browRomantika", 0);
        filter[7] = sharedPref.getInt("browScifi", 0);
        filter[8] = sharedPref.getInt("browSex", 0);
        filter[9] = sharedPref.getInt("browSeinen", 0);
        filter[10] = sharedPref.getInt("browShounen", 0);
        filter[11] = sharedPref.getInt("browSoucasnost", 0);
        filter[12] = sharedPref.getInt("browTragedie", 0);
    }

    /**
     * commit writes synchronously, so the new filter is stored before the reload that follows it
     * starts.
     */
    private void saveFilter()
    {
        SharedPreferences sharedPref =  getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  sharedPref.edit();
        editor.putInt("browAkcni", filter[0]);
        editor.putInt("browDobrodruzne", filter[1]);
        editor.putInt("browFantasy", filter[2]);
        editor.putInt("browKomedie", filter[3]);
        editor.putInt("browMecha", filter[4]);
        editor.putInt("browMagie", filter[5]);
        editor.putInt("browRomantika", filter[6]);
        editor.putInt("browScifi", filter[7]);
        editor.putInt("browSex", filter[8]);
        editor.putInt("browSeinen", filter[9]);
        editor.putInt("browShounen", filter[10]);
        editor.putInt("browSoucasnost", filter[11]);
        editor.putInt("browTragedie", filter[12]);
        editor.commit();
    }

    private void filterDialog()
    {

        // The three id arrays below are indexed like items and filter, so position i ties a label,
        // its row and its checkbox to filter[i].
        final CharSequence[] items = {"Akční", "Dobrodružné", "Fantasy", "Komedie", "Mecha", "Magie", "Romantika", "Sci-fi", "Sex", "Seinen", "Shounen", "Současnost", "Tragédie"};

        int [] resTextViewArr = {R.id.t1, R.id.t2, R.id.t3, R.id.t4, R.id.t5, R.id.t6, R.id.t7, R.id.t8, R.id.t9, R.id.t10, R.id.t11, R.id.t12, R.id.t13};
        int [] resLayoutArr = {R.id.l1, R.id.l2, R.id.l3, R.id.l4, R.id.l5, R.id.l6, R.id.l7, R.id.l8, R.id.l9, R.id.l10, R.id.l11, R.id.l12, R.id.l13};
        int [] resCheckBoxArr = {R.id.ch1, R.id.ch2, R.id.ch3, R.id.ch4, R.id.ch5, R.id.ch6, R.id.ch7, R.id.ch8, R.id.ch9, R.id.ch10, R.id.ch11, R.id.ch12, R.id.ch13};

        filterTemp = null;
        // Cloned so edits in the dialog don't reach filter until OK.
        filterTemp = filter.clone();
        itemsSelect = null;
        itemsSelect = new boolean[13];
        AlertDialog.Builder popDialog = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View Viewlayout = inflater.inflate(R.layout.dialog_browse_multichoise,
                (ViewGroup) findViewById(R.id.layout_dialog));
        for(int i = 0; i < filter.length; i++)
        {
            // A final copy of i for the listeners below to capture, since i itself keeps changing.
            final int ii = i;

            TextView tempt = (TextView)Viewlayout.findViewById(resTextViewArr[i]);
            tempt.setText(items[i]);
            // Checkboxes start from the saved filter; this runs before the listener is attached,
            // so it doesn't write to filterTemp.
            if(filter[i] ==1)
            {
                itemsSelect[i] =true;
                ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[i])).setChecked(true);
            }
            else
            {
                itemsSelect[i] =false;
                ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[i])).setChecked(false);
            }
            ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[i])).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton b, boolean checked) {
                    if(checked)
                        filterTemp[ii] = 1;
                    else
                        filterTemp[ii] = 0;
                }
            });
            // Tapping anywhere on the row flips its checkbox; setChecked also fires the checkbox
            // listener, which writes the same value into filterTemp.
            LinearLayout tempLay = (LinearLayout)Viewlayout.findViewById(resLayoutArr[i]);
            tempLay.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Boolean check = ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[ii])).isChecked();
                    ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[ii])).setChecked(!check);
                    if(!check)
                        filterTemp[ii] = 1;
                    else
                        filterTemp[ii] = 0;
                }
            });
        }
        popDialog.setView(Viewlayout);
        dialog = popDialog.setTitle("Výběr dle nejhledanějších tagů")
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The working array itself becomes the filter; the next dialog clones it
                        // again, so the two don't stay shared.
                        filter=null;
                        filter = filterTemp;
                        saveFilter();
                        // Restart from offset 0 with an empty list and the full-screen spinner;
                        // the button stays hidden until the new results arrive.
                        count = 0;
                        animeArray.clear();
                        lv.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.GONE);
                        // A page still loading for the old filter would be appended to the cleared
                        // list; cancelled, it runs onCancelled instead of onPostExecute.
                        if (browseTask != null) browseTask.cancel(true);
                        browseTask = new BrowseTask(getApplicationContext());
                        browseTask.execute((Void) null);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.not_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create();
        // Button colors are set in onShow because the dialog's buttons are only available once it
        // is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });
        dialog.show();
    }

    /**
     * Loads the next page of browse results for the current filter.
     */
    private class BrowseTask extends AsyncTask<Void, Void, Boolean> {

        private JsonParser jsonParser;
        private List<Anime> animeArrayLocal;
        private Context context;

        public BrowseTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getBrowse");
                param.put(this.context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(this.context.getResources().getString(R.string.token), token);
                param.put("count", String.valueOf(count));
                param.put("filter", filterToString());
                animeArrayLocal = jsonParser.getAnimeList(getResources().getString(R.string.url), param, true);
            }
            catch (Exception e)
            {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            // False on any exception or an empty page, which onPostExecute reads as nothing to
            // append.
            return animeArrayLocal.size() > 0 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Size is taken before appending, e.g. 40 rows plus 20 new gives countBefore 40 and
            // count 60; after an empty page both are equal and scroll loading stops.
            countBefore = animeArray.size();
            if(success)
            {
                animeArray.addAll(animeArrayLocal);
            }
            count = animeArray.size();
            // Cleared so later code sees no task in flight.
            browseTask = null;
            lv.setVisibility(View.VISIBLE);
            includedLayout.findViewById(R.id.empty_list).setVisibility(View.GONE);

            // The first result sets the adapter over animeArray; later results only call
            // notifyDataSetChanged.
            if(ad==null)
            {
                ad= new AnimeAdapter(this.context,R.layout.anime_list_item, animeArray, true);
                lv.setAdapter(ad);
            }
            else
                ad.notifyDataSetChanged();

            loading.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            dynmicLoading.setVisibility(View.GONE);
            flagLoading = false;

            // The empty message appears only when a load failed or returned nothing and no rows
            // exist, such as a filter with no matches; a failed later page keeps the rows shown.
            if (!success && count == 0) {
                lv.setVisibility(View.GONE);
                TextView emptyList = (TextView)includedLayout.findViewById(R.id.empty_list);
                emptyList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Only a running task is cancelled, so its result isn't delivered to the destroyed
        // activity.
        if((browseTask != null) && (browseTask.getStatus() == AsyncTask.Status.RUNNING))
            browseTask.cancel(true);
    }
}
