/*
 * Binds a list of Character objects to recycled rows showing a cover, name, summary, optional
 * extra text, rank and an optional colored state strip. getView inflates a row once, caches its
 * child views in a CharacterHolder kept in the row's tag, and refills them for each position. A
 * tap opens CharacterActivity. When the adapter is built with isAnimelist true, a long press
 * offers removal: CharacterRemoveFromCharacterlistTask posts it to the server, then deletes the
 * character from the shared data list and refreshes.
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

import com.galvevia.CharacterActivity;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CharacterAdapter extends ArrayAdapter<Character> {

    Context context;
    int layoutResourceId;
    /**
     * This is the same list passed to ArrayAdapter, so removals made by the task below change what
     * the adapter shows.
     */
    List<Character> data = null;

    ImageStorage imgStor;
    /**
     * Only the four-argument constructor can set this. It decides for every row whether the
     * long-press menu is attached.
     */
    boolean isAnimelist;

    public CharacterAdapter(Context context, int layoutResourceId, List<Character> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        imgStor = new ImageStorage();

        isAnimelist = false;
    }

    public CharacterAdapter(Context context, int layoutResourceId, List<Character> data, boolean isAnimelist) {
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
        CharacterHolder holder = null;

        // The layout is inflated and its child views looked up only when no recycled row is given.
        // The context must be an Activity for the inflater cast.
        if(row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new CharacterHolder();
            holder.cover  = (ImageView)row.findViewById(R.id.character_list_item_img);
            holder.name   = (TextView)row.findViewById(R.id.character_list_item_name);
            holder.info   = (TextView)row.findViewById(R.id.character_list_item_info);
            holder.addedInfo   = (TextView)row.findViewById(R.id.character_list_item_added_info);
            holder.rank   = (TextView)row.findViewById(R.id.character_list_item_rank);
            holder.characterListState   = (FrameLayout)row.findViewById(R.id.character_list_item_characterlist_state);

            row.setTag(holder);

        }
        else
        {
            holder = (CharacterHolder)row.getTag();
        }

        // Each view below is rewritten on every bind, because a recycled row still holds the
        // previous character's values.
        final Character character = data.get(position);

        // The cover id completes the image address and is passed to setImg together with the char
        // 'c' and true.
        imgStor.setImg("http://media.example/apostavy-img/" + character.cover + ".jpg",
                       holder.cover, character.cover, 'c', true);
        
        holder.name.setText(character.name);
        holder.info.setText(character.info);
        // addedInfo must not be null here. An empty string hides the view, and the text is set in
        // both cases.
        if (!character.addedInfo.equals("")) {
            holder.addedInfo.setVisibility(View.VISIBLE);
        } else holder.addedInfo.setVisibility(View.GONE);
        holder.addedInfo.setText(character.addedInfo);
        holder.rank.setText(character.rank);

        // 'x' hides the strip. 'n', 'f', 'd' and 'l' each pick a color, and any other char leaves
        // the strip visible with its current background.
        if (!(character.characterListState == 'x')) {
            holder.characterListState.setVisibility(View.VISIBLE);
            switch (character.characterListState) {
                case 'n':
                    holder.characterListState.setBackgroundColor(context.getResources().getColor(R.color.orangeState));
                    break;
                case 'f':
                    holder.characterListState.setBackgroundColor(context.getResources().getColor(R.color.greenState));
                    break;
                case 'd':
                    holder.characterListState.setBackgroundColor(context.getResources().getColor(R.color.redState));
                    break;
                case 'l':
                    holder.characterListState.setBackgroundColor(context.getResources().getColor(R.color.blueState));
                    break;
            }
        } else holder.characterListState.setVisibility(View.GONE);

        // The listener is set on each bind so that a recycled row opens the character now at this
        // position, passing id, name and rank as extras.
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, CharacterActivity.class);
                intent.putExtra("CHARACTER_ID", data.get(position).cId); //ID postavy
                intent.putExtra("CHARACTER_NAME", data.get(position).name); //Nazev postavy
                intent.putExtra("CHARACTER_RANK", data.get(position).rank); //Rank postavy
                context.startActivity(intent);
            }
        });

        // The flag is fixed per adapter, so either every row gets this listener or none does, and
        // recycling cannot carry one across settings.
        if (isAnimelist) row.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v) {
                final CharSequence[] items = {"Odebrat postavu z characterlistu"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Akce v characterlistu s " + data.get(position).name + ":");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The task gets the character id for the request and the character itself
                        // to drop locally on success, wherever an earlier removal has moved it.
                        CharacterRemoveFromCharacterlistTask characterRemoveFromCharacterlistTask = new CharacterRemoveFromCharacterlistTask(context, character.cId, character);
                        characterRemoveFromCharacterlistTask.execute((Void) null);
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
     * Child views of one row, cached in its tag so that lookups happen only on first inflation.
     */
    static class CharacterHolder
    {
        ImageView cover;
        TextView  name;
        TextView  info;
        TextView  addedInfo;
        TextView  rank;

        FrameLayout characterListState;
    }

    /**
     * onPreExecute reads the stored user id and token on the UI thread. doInBackground then posts
     * the removal request off it, and onPostExecute edits the list or shows an error back on the
     * UI thread.
     */
    public class CharacterRemoveFromCharacterlistTask extends AsyncTask<Void, Void, Boolean> {
        private int uid;
        private String token;
        private Context context;
        private JsonParser jsonParser;
        private int pid;
        /**
         * The object removed from data on success. pid only goes into the request.
         */
        private Character character;

        public CharacterRemoveFromCharacterlistTask(Context context, int pid, Character character) {
            this.context = context;
            jsonParser = new JsonParser(context);
            this.pid = pid;
            this.character = character;
        }

        @Override
        protected void onPreExecute() {
            // Reads the private preferences file named by the package_name string. uid defaults to
            // 0 and token to an empty string when they are absent.
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
            token = sharedPref.getString(context.getResources().getString(R.string.token), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int updatedCharacterlistState = 4;
            String res = "";
            try {
                // The request carries uid, token, the character id under pid, the action name and
                // a fixed state value.
                HashMap<String, String> param = new HashMap<>();
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token );
                param.put("pid", String.valueOf(pid));
                param.put("action", "characterlistState");
                param.put("state", String.valueOf(updatedCharacterlistState));

                JSONObject json = jsonParser.makePostRequestHTTP(context.getResources().getString(R.string.url), param, true);
            if (json == null) return false;
            // JSONObject.get throws when result is missing, so such a reply reaches the catch and
            // returns false.
            if (json.get("result")!=null) res = json.get("result").toString();
            }catch (Exception e) {  Log.d("Exception", String.valueOf(e.getLocalizedMessage())); return false; }

            // Only the exact reply chlOk counts as success. Anything else, including the empty
            // default, gives false.
            return res.equals("chlOk") ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The character is removed as an object, not by index, so an earlier removal that
                // shifted the list cannot make this one drop another row. notifyDataSetChanged
                // then rebinds the remaining rows.
                Toast.makeText(context, "Postava " + character.name + " byla odebrána z characterlistu", Toast.LENGTH_LONG).show();
                data.remove(character);
                CharacterAdapter.this.notifyDataSetChanged();
            } else {
                // On failure the list stays unchanged, and a dialog shows the saving error
                // strings.
                jsonParser.infoDialogDinamic(context, context.getResources().getString(R.string.saving_error_title), context.getResources().getString(R.string.saving_error_text), context.getResources().getString(R.string.continue_text));
            }
        }
    }
}
