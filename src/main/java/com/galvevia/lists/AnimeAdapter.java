/*
 * Binds a list of Anime objects to recycled row views. Each row shows a cover, name, summary,
 * rank, an optional colored state strip and optional extra text. getView inflates a row once,
 * caches its child views in an AnimeHolder stored as the row's tag, then refills them for the
 * current position. A tap opens AnimeActivity for that anime. When the adapter is built with
 * isAnimelist true, a long press offers removal: AnimeRemoveFromAnimelistTask posts it to the
 * server, then drops the anime from the shared data list and refreshes.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.AnimeActivity;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AnimeAdapter extends ArrayAdapter<Anime> {
    Context context;
    int    layoutResourceId;
    /**
     * This is the same list handed to ArrayAdapter, and the removal task deletes from it directly,
     * so what the adapter shows changes with it.
     */
    List<Anime> data = null;

    ImageStorage imgStor;
    /**
     * Only the four-argument constructor sets this. It decides for every row of this adapter
     * whether a long-press menu is attached.
     */
    boolean isAnimelist;

    public AnimeAdapter(Context context, int layoutResourceId, List<Anime> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        imgStor = new ImageStorage();
        isAnimelist = false;
    }

    public AnimeAdapter(Context context, int layoutResourceId, List<Anime> data, boolean isAnimelist) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        imgStor = new ImageStorage();
        this.isAnimelist = isAnimelist;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AnimeHolder holder = null;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once. A recycled row reuses the holder kept in its tag.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new AnimeHolder();
            holder.cover  = (ImageView)row.findViewById(R.id.anime_list_item_img);
            holder.name   = (TextView)row.findViewById(R.id.anime_list_item_name);
            holder.info   = (TextView)row.findViewById(R.id.anime_list_item_info);
            holder.addedInfo   = (TextView)row.findViewById(R.id.anime_list_item_added_info);
            holder.rank   = (TextView)row.findViewById(R.id.anime_list_item_rank);
            holder.animeListState   = (FrameLayout)row.findViewById(R.id.anime_list_item_animelist_state);

            row.setTag(holder);

        }
        else
        {
            holder = (AnimeHolder)row.getTag();
        }

        final Anime anime = data.get(position);

        // The cover id both completes the image address and is passed on to setImg, together with
        // the char 'a' and true.
        imgStor.setImg("http://media.example/anime-img/" + anime.cover + ".jpg",
                       holder.cover, anime.cover, 'a', true);

        holder.name.setText(anime.name);
        holder.info.setText(anime.info);
        holder.rank.setText(anime.rank);

        // State 'x' hides the strip. 'z', 'r', 'd', 'c' and 'p' each pick a color, and any other
        // char leaves the strip visible with the background it already had.
        if (!(anime.animeListState == 'x')) {
            holder.animeListState.setVisibility(View.VISIBLE);
            switch (anime.animeListState) {
                case 'z':
                    holder.animeListState.setBackgroundColor(context.getResources().getColor(R.color.blueState));
                    break;
                case 'r':
                    holder.animeListState.setBackgroundColor(context.getResources().getColor(R.color.greenState));
                    break;
                case 'd':
                    holder.animeListState.setBackgroundColor(context.getResources().getColor(R.color.redState));
                    break;
                case 'c':
                    holder.animeListState.setBackgroundColor(context.getResources().getColor(R.color.yellowState));
                    break;
                case 'p':
                    holder.animeListState.setBackgroundColor(context.getResources().getColor(R.color.orangeState));
                    break;
            }
        } else holder.animeListState.setVisibility(View.GONE);

        // addedInfo must not be null here. The eight-argument constructor sets it to an empty
        // string, which hides the text view.
        if (!anime.addedInfo.isEmpty()) {
            holder.addedInfo.setVisibility(View.VISIBLE);
            holder.addedInfo.setText(anime.addedInfo);
        } else holder.addedInfo.setVisibility(View.GONE);

        // The listener is set on every bind so that a recycled row opens the anime now at this
        // position. The extras pass id, name and rank to AnimeActivity.
        row.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, AnimeActivity.class);
                intent.putExtra("ANIME_ID", data.get(position).aId); //Id anime
                intent.putExtra("ANIME_NAME", data.get(position).name); //Nazev anime
                intent.putExtra("ANIME_RANK", data.get(position).rank); //Rank anime
                context.startActivity(intent);
            }
        });

        // The flag is fixed per adapter, so either all rows get this listener or none do, and a
        // recycled row cannot carry one over from the other setting.
        if (isAnimelist) row.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v) {
                final CharSequence[] items = {"Odebrat anime z animelistu"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Akce v animelistu s " + data.get(position).name + ":");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The task gets the anime id for the request and the anime itself to drop
                        // locally on success, wherever an earlier removal has moved it.
                        AnimeRemoveFromAnimelistTask animeRemoveFromAnimelistTask = new AnimeRemoveFromAnimelistTask(context, anime.aId, anime);
                        animeRemoveFromAnimelistTask.execute((Void) null);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // Consumed, so the release does not also fire the row's click.
                return true;
            }
        });

        return row;
    }

    /**
     * Cached child views of one row, kept in the row's tag so that findViewById runs only when a
     * row is first inflated.
     */
    static class AnimeHolder
    {
        ImageView cover;
        TextView  name;
        TextView  info;
        TextView  addedInfo;
        TextView  rank;

        FrameLayout animeListState;
    }

    /**
     * onPreExecute reads the stored user id and token on the UI thread. doInBackground then posts
     * the removal request off it, and onPostExecute updates the list or shows an error back on the
     * UI thread.
     */
    public class AnimeRemoveFromAnimelistTask extends AsyncTask<Void, Void, Boolean> {
        private int uid;
        private String token;
        private Context context;
        private JsonParser jsonParser;
        private int aid;
        private Anime anime;

        public AnimeRemoveFromAnimelistTask(Context context, int aid, Anime anime) {
            this.context = context;
            jsonParser = new JsonParser(context);
            this.aid = aid;
            this.anime = anime;
        }

        @Override
        protected void onPreExecute() {
            // Reads the private preferences file named by the package_name string. uid falls back
            // to 0 and token to an empty string when they are not stored.
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
            token = sharedPref.getString(context.getResources().getString(R.string.token), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int updatedAnimelistState = 5;
            String res = "";
            try {
                // With no stored uid, the task fails at once without contacting the server.
                if (uid == 0) return false;
                HashMap<String, String> param = new HashMap<>();
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token );
                param.put("aid", String.valueOf(aid));
                param.put("action", "animelistState");
                param.put("state", String.valueOf(updatedAnimelistState));

                JSONObject json = jsonParser.makePostRequestHTTP(context.getResources().getString(R.string.url), param, true);
            if (json == null) return false;
            // JSONObject.get throws when the key is absent, so a reply without result ends in the
            // catch below and returns false.
            if (json.get("result")!=null) res = json.get("result").toString();
            }catch (Exception e) {  Log.d("Exception", String.valueOf(e.getLocalizedMessage())); return false; }

            // Only the exact reply alOk counts as success. Any other text, or the initial empty
            // string, yields false.
            return res.equals("alOk") ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The anime is removed as an object, not by index, so an earlier removal that
                // shifted the list cannot make this one drop another row. notifyDataSetChanged
                // then rebinds the remaining rows.
                Toast.makeText(context, "Anime " + anime.name + " bylo odebráno z animelistu", Toast.LENGTH_LONG).show();
                data.remove(anime);
                AnimeAdapter.this.notifyDataSetChanged();
            } else {
                // On failure the list is left as it was, and a dialog is built from the saving
                // error strings.
                jsonParser.infoDialogDinamic(context, context.getResources().getString(R.string.saving_error_title), context.getResources().getString(R.string.saving_error_text), context.getResources().getString(R.string.continue_text));
            }
        }
    }
}
