/*
 * Shows the signed-in user's anime list as a paged ListView, loading each page from the server in
 * the background with the stored uid and token. A twelve-slot filter of 1/0 flags is read from
 * SharedPreferences and sent with every request as a colon-joined string. Reaching the end of the
 * list starts the next page, and only while the previous load changed the item count. The floating
 * button opens a checkbox dialog that edits a copy of the filter. Confirming it saves the copy,
 * empties the list and reloads from the first page.
 */
package com.galvevia.fragments.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import com.galvevia.JsonParser;
import com.galvevia.ListsActivity;
import com.galvevia.R;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListsAnimelistFragment extends Fragment{

    /**
     * Holds every row loaded so far. The adapter keeps this same list, so additions and clears
     * appear after notifyDataSetChanged, and its size is the offset for the next page.
     */
    private List<Anime> animeArray;
    private ListView lv;
    private View includedLayout;
    private View myFragmentView;
    private int uid;
    private String token;
    private LinearLayout loading;
    private LinearLayout dynmicLoading;
    private FloatingActionButton fab;
    /**
     * Item count after the latest load. Compared with countBefore, it shows whether that load
     * added anything.
     */
    private int count;
    /**
     * Item count just before the latest load was merged. When it equals count, the last page was
     * empty and no further pages are requested.
     */
    private int countBefore;
    /**
     * True from the moment a scroll-triggered load starts until onPostExecute clears it. This
     * keeps repeated onScroll callbacks from starting parallel loads.
     */
    private boolean flagLoading;
    private AnimelistTask animelistTask;
    /**
     * Twelve flags, 1 meaning the category is shown. Index i matches label i in the dialog, key i
     * in loadFilter and saveFilter, and position i in filterToString.
     */
    private int[] filter = new int[12];
    private  AlertDialog dialog;
    /**
     * Dialog-time copy of filter that the checkboxes write into. It becomes the filter only when
     * OK is pressed.
     */
    private  int filterTemp[];
    private  boolean itemsSelect[];
    /**
     * Created once by the first finished load and then reused, so later pages only notify it.
     */
    private  AnimeAdapter ad;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        animeArray = new ArrayList<>();
        count = 0;
        countBefore = 0;
        flagLoading = false;
        ad = null;


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reads the preferences shared with the rest of the app. A missing uid falls back to 0 and
        // a missing token to an empty string.
        ListsActivity activity =(ListsActivity)getActivity();

        SharedPreferences sharedPref =  getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0 );
        token = sharedPref.getString(getActivity().getResources().getString(R.string.token), "" );

        myFragmentView = inflater.inflate(R.layout.fragment_lists, container, false);

        includedLayout = myFragmentView.findViewById(R.id.id_of_list);
        TextView listName =  (TextView) includedLayout.findViewById(R.id.list_name);
        listName.setVisibility(View.GONE);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);
        dynmicLoading =  (LinearLayout) myFragmentView.findViewById(R.id.dynamic_loading);

        lv=(ListView)includedLayout.findViewById(R.id.list);

        lv.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page once the end of the list is reached and the last load returned new items
                if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0){
                    // The guard needs a load to be running nowhere and the last load to have grown
                    // the list. Example: the first page brings 20 rows (countBefore 0, count 20),
                    // so scrolling to the end loads again. If that page is empty, both values
                    // become 20 and the end of the list stops triggering requests.
                    if(!flagLoading && countBefore != count){

                        flagLoading = true;
                        dynmicLoading.setVisibility(View.VISIBLE);
                        animelistTask = new AnimelistTask(getActivity());
                        animelistTask.execute((Void) null);
                    }
                }

            }
        });

        fab = (FloatingActionButton) myFragmentView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                filterDialog();
            }
        });

        // The filter must be loaded before the first task reads it through filterToString.
        loadFilter();
        animelistTask = new AnimelistTask(getActivity());
        animelistTask.execute((Void) null);

        return myFragmentView;
    }

    /**
     * Joins the twelve flags with colons and no trailing separator. With all categories on except
     * the second, the result is "1:0:1:1:1:1:1:1:1:1:1:1".
     */
    private String filterToString(){
        String temp ="";
        for(int i=0 ; i<filter.length ; i++){
            if( i == 0){
                temp += filter[i];
            }else{
                temp += ":"+filter[i];
            }
        }
        return temp;
    }

    /**
     * Reads each flag from its own key. A flag that was never saved defaults to 1, so a first run
     * shows every category.
     */
    private void loadFilter(){
        SharedPreferences sharedPref =  getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
        filter[0] = sharedPref.getInt("falZhlednuto", 1);
        filter[1] = sharedPref.getInt("falRozkoukano", 1);
        filter[2] = sharedPref.getInt("falChcividet", 1);
        filter[3] = sharedPref.getInt("falPozastaveno", 1);
        filter[4] = sharedPref.getInt("falZahozeno", 1);
        filter[5] = sharedPref.getInt("falTVSerie", 1);
        filter[6] = sharedPref.getInt("falFilm", 1);
        filter[7] = sharedPref.getInt("falOVA", 1);
        filter[8] = sharedPref.getInt("falWeb", 1);
        filter[9] = sharedPref.getInt("falTVSpecial", 1);
        filter[10] = sharedPref.getInt("falMusic", 1);
        filter[11] = sharedPref.getInt("falJine", 1);
    }

    /**
     * Writes the flags under the same keys loadFilter reads. commit() stores them synchronously
     * before the reload starts.
     */
    private void saveFilter(){
        SharedPreferences sharedPref =  getActivity().getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref .edit();
        editor.putInt("falZhlednuto" , filter[0]);
        editor.putInt("falRozkoukano" , filter[1]);
        editor.putInt("falChcividet" , filter[2]);
        editor.putInt("falPozastaveno" , filter[3]);
        editor.putInt("falZahozeno" , filter[4]);
        editor.putInt("falTVSerie" , filter[5]);
        editor.putInt("falFilm" , filter[6]);
        editor.putInt("falOVA" , filter[7]);
        editor.putInt("falWeb" , filter[8]);
        editor.putInt("falTVSpecial" , filter[9]);
        editor.putInt("falMusic" , filter[10]);
        editor.putInt("falJine" , filter[11]);

        editor.commit();
    }

    /**
     * Builds the filter dialog from three parallel id arrays and the label array, all indexed like
     * filter. Every row's label, checkbox and clickable layout share one index.
     */
    private void filterDialog(){
        final CharSequence items[] = {"Zhlédnuto", "Rozkoukáno", "Chci vidět", "Pozastaveno", "Zahozeno", "TV Série", "Film", "OVA", "Web", "TV Speciál", "Music video", "Jiné"};
        final int[] resTextViewArr = { R.id.t1 , R.id.t2 , R.id.t3 , R.id.t4 , R.id.t5 , R.id.t6 , R.id.t7 , R.id.t8 , R.id.t9 , R.id.t10 , R.id.t11 , R.id.t12 };
        final int[] resLayoutArr = { R.id.l1 , R.id.l2 , R.id.l3 , R.id.l4 , R.id.l5 , R.id.l6 , R.id.l7 , R.id.l8 , R.id.l9 , R.id.l10 , R.id.l11 , R.id.l12 };
        final int[] resCheckBoxArr = { R.id.ch1 , R.id.ch2 , R.id.ch3 , R.id.ch4 , R.id.ch5 , R.id.ch6 , R.id.ch7 , R.id.ch8 , R.id.ch9 , R.id.ch10 , R.id.ch11 , R.id.ch12 };
        filterTemp = null;
        // work on a copy so that cancelling the dialog leaves the active filter untouched
        filterTemp =  filter.clone();

        itemsSelect = null;
        itemsSelect = new boolean[12];

        AlertDialog.Builder popDialog;

        popDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View Viewlayout = inflater.inflate(R.layout.dialog_lists_multichoise,   (ViewGroup) getActivity().findViewById(R.id.layout_dialog));

        for(int i = 0; i < filter.length; i++){

            final int ii = i;

            ((TextView)Viewlayout.findViewById(resTextViewArr[i])).setText(items[i]);

            // The checkboxes start from the saved filter, not from filterTemp, though the two are
            // equal at this point.
            if( filter[i] == 1 ){
                itemsSelect[i] = true;
                ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[i])).setChecked(true);
            }else{
                itemsSelect[i] = false;
                ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[i])).setChecked(false);
            }

            ((CheckBox)Viewlayout.findViewById( resCheckBoxArr[i])).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if( isChecked ){
                        filterTemp[ii] = 1;
                    }else{
                        filterTemp[ii] = 0;
                    }
                }
            });

            ((LinearLayout)Viewlayout.findViewById(resLayoutArr[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicking anywhere on the row flips its checkbox. setChecked also fires the
                    // checkbox listener above, and both handlers write the same value into
                    // filterTemp.
                    Boolean check = ((CheckBox)Viewlayout.findViewById(resCheckBoxArr[ii])).isChecked();
                    ((CheckBox)Viewlayout.findViewById( resCheckBoxArr[ii])).setChecked(!check);
                    if( !check ){
                        filterTemp[ii] = 1;
                    }else{
                        filterTemp[ii] = 0;
                    }
                }

            });
        }

        popDialog.setView(Viewlayout);

        dialog =  popDialog.setTitle("Filtr")
                .setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Adopts the edited copy by reference. The next dialog clones it again, so
                        // later edits do not leak in before OK.
                        filter = null;
                        filter = filterTemp;
                        saveFilter();

                        // Resetting count and clearing the rows makes the next request start at
                        // offset 0. The progress layout hides the list and the button until
                        // onPostExecute restores them.
                        count = 0;
                        animeArray.clear();
                        lv.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.GONE);
                        // A page still loading for the old filter is cancelled, so onCancelled runs
                        // instead of onPostExecute and its rows never reach the emptied list.
                        if (animelistTask != null) animelistTask.cancel(true);
                        animelistTask = new AnimelistTask(getActivity());
                        animelistTask.execute((Void) null);
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.not_continue), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog. filterTemp is discarded and filter is left as
                    // it was.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create();

        // The buttons are recoloured in the show listener because AlertDialog only creates them
        // once the dialog is shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });

         dialog.show();
    }

    /**
     * Fetches one page starting at the number of items held, using the current filter. The page is
     * merged into animeArray on the UI thread in onPostExecute.
     */
    private class AnimelistTask extends AsyncTask<Void, Void, Boolean> {

        private List<Anime> animeArrayLocal;
        private JsonParser jsonParser;
        private Context context;

        public AnimelistTask(Context context){
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs off the UI thread but reads uid, token, the items held and filter from the
                // fragment as they are at that moment.
                HashMap<String, String> param = new HashMap<String, String>();
                // The request asks for the rows that follow the ones already held, using
                // animeArray.size() as the offset.
                param.put("action", "getAnimelist");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("count", String.valueOf(animeArray.size()) );
                param.put("filter", filterToString() );
                animeArrayLocal = jsonParser.getAnimeList(getResources().getString(R.string.url), param, true);

            }catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                // A failed request is reported as false, the same as an empty page, so
                // onPostExecute treats both as "nothing new".
                return false;
            }
            return animeArrayLocal.size() > 0 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The size is taken before merging, so countBefore and count bracket this load.
            countBefore = animeArray.size();

            if (success) {
                animeArray.addAll(animeArrayLocal);
            }

            // count is the number of items held after this load.
            count = animeArray.size();

            // Clearing the reference marks that no load is pending, for onDestroy and the dialog's
            // cancel check.
            animelistTask = null;
            lv.setVisibility(View.VISIBLE);
            includedLayout.findViewById(R.id.empty_list).setVisibility(View.GONE);

            if( ad == null ){
                ad = new AnimeAdapter(context, R.layout.anime_list_item, animeArray, true);
                lv.setAdapter(ad);
            }else{
               ad.notifyDataSetChanged();
            }

            loading.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            dynmicLoading.setVisibility(View.GONE);
            flagLoading = false;
            // The empty-list message appears only when this load brought nothing and no rows are
            // held. A failed later page keeps the rows already shown.
            if(!success && count == 0){
                lv.setVisibility(View.GONE);
                TextView emptyList =  (TextView) includedLayout.findViewById(R.id.empty_list);
                emptyList.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling a running task means onPostExecute is skipped, so it never touches the views
        // of a destroyed fragment.
        if( animelistTask != null && animelistTask.getStatus() == AsyncTask.Status.RUNNING ){
            animelistTask.cancel(true);
        }
    }

}
