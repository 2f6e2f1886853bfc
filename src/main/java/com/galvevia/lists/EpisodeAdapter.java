/*
 * Lists episodes with a checkbox that marks each as watched for the logged-in user and sends the
 * change to the server. getView binds each row and routes taps on the row or the box to
 * onClickRow, which updates the box and the Episode's watch value at once and starts an
 * EpisodeTask. The task posts the change in the background and, in onPostExecute, undoes the local
 * change on failure. The adapter-wide click flag lets only one request run at a time across all
 * rows.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.JsonParser;
import com.galvevia.R;
import com.galvevia.fragments.anime.AnimeInfoFragment;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EpisodeAdapter extends ArrayAdapter<Episode> {
    Context context;
    List<Episode> data;
    int uid;
    String token;
    int layoutResourceId;
    int click;
    AnimeInfoFragment animeInfo;

    public EpisodeAdapter(Context context, int layoutResourceId, List<Episode> data, AnimeInfoFragment animeInfo){
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.animeInfo = animeInfo;

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        // The uid and token come from the private preferences file named by package_name; a uid of
        // 0, the default, is treated as not logged in by onClickRow.
        uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(context.getResources().getString(R.string.token), "");

        // 0 means idle and 1 means a request is running; EpisodeTask.onPostExecute sets it back to
        // 0.
        click = 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        EpisodeHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new EpisodeHolder();
            holder.number = (TextView)row.findViewById(R.id.episode_list_episode_number);
            holder.name = (TextView)row.findViewById(R.id.episode_list_episode_name);
            holder.time = (TextView)row.findViewById(R.id.episode_list_episode_time);
            holder.episodeAnimelistState = (CheckBox)row.findViewById(R.id.episode_list_episode_animelist_add);

            row.setTag(holder);
        }
        else
        {
            holder = (EpisodeHolder)row.getTag();
        }

        Episode episode = data.get(position);

        holder.number.setText(episode.number);
        holder.name.setText(episode.name);
        holder.time.setText(episode.time);
        // Set on every bind because a reused row keeps the checkbox state of the episode it showed
        // before.
        if(episode.watch > 0){
            holder.episodeAnimelistState.setChecked(true);
        } else {
            holder.episodeAnimelistState.setChecked(false);
        }

        holder.episodeAnimelistState.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickRow(v, position, true);
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickRow(v, position, false);
            }
        });

        return row;
    }

    /**
     * checkbox is true for taps on the box, which Android has already flipped before onClick runs,
     * and false for taps on the row, whose box this method flips itself.
     */
    private void onClickRow(View v, int position, Boolean checkbox){
        // For a box tap v is the checkbox, and findViewById returns it because a view matches its
        // own id; for a row tap it finds the box inside the row.
        final CheckBox episodeAnimelistState = (CheckBox)v.findViewById(R.id.episode_list_episode_animelist_add);

        if(click == 0){
            if(uid != 0){

                click = 1;

                // A null statusText on the fragment leads to ShowAnimelistDialog instead of a
                // request, with the box cleared and the busy flag freed.
                if(animeInfo.statusText != null) {
                    // Either case means the episode was watched before the tap. Example: tapping a
                    // checked row gives checkbox false and isChecked true, so the box is cleared,
                    // the task gets action 1 and watch becomes 0. Tapping an unchecked box flips
                    // it to checked first, so the else branch sends action 0 and sets watch to 1.
                    if(!checkbox && episodeAnimelistState.isChecked() || checkbox && !episodeAnimelistState.isChecked()) {
                        if(!checkbox)
                            episodeAnimelistState.setChecked(false);
                        new EpisodeTask(context, uid, token, 1, data.get(position).eId, episodeAnimelistState, v).execute();
                        // The model changes before the server answers; onPostExecute restores it
                        // if the request fails.
                        data.get(position).watch = 0;
                    } else {
                        if(!checkbox)
                            episodeAnimelistState.setChecked(true);
                        new EpisodeTask(context, uid, token, 0, data.get(position).eId, episodeAnimelistState, v).execute();
                        data.get(position).watch = 1;
                    }
                } else {
                    episodeAnimelistState.setChecked(false);
                    click = 0;
                    animeInfo.ShowAnimelistDialog();
                }
            } else {
                // Without a login no request is sent and click stays 0; the box is cleared even if
                // a box tap had just checked it.
                new JsonParser(v.getContext()).notLoged(v.getContext());
                episodeAnimelistState.setChecked(false);
            }
        } else if(checkbox) {
            // The tap is ignored while a request runs, so the flip it already made is undone.
            episodeAnimelistState.toggle();
        }
    }

    static class EpisodeHolder{
        TextView number;
        TextView name;
        TextView time;
        CheckBox episodeAnimelistState;
    }

    /**
     * Inner rather than static, so on finishing it can write the adapter's click flag and data
     * list.
     */
    public class EpisodeTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private int uid;
        private String token;
        private int action;
        private int idEpisode;
        CheckBox episodeAnimelistState;
        View v;

        public EpisodeTask(Context context, int uid, String token, int action, int idEpisode, CheckBox episodeAnimelistState, View v) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.uid = uid;
            this.token = token;
            this.action = action;
            this.idEpisode = idEpisode;
            this.episodeAnimelistState = episodeAnimelistState;
            this.v = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String res = "";
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("epiId", String.valueOf(idEpisode));
                param.put("action", "editEpisode");
                // action travels as the add field; the toasts in onPostExecute show 0 as marking
                // watched and 1 as removing.
                param.put("add", String.valueOf(action));
                JSONObject json = jsonParser.makePostRequestHTTP(context.getResources().getString(R.string.url),param, true);
                if(json == null) return false;
                // JSONObject.get throws when result is missing, and the catch turns that, like any
                // other error, into failure.
                if (json.get("result") != null) {
                    res = json.get("result").toString();
                }
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            // Only the exact reply epAddOk counts as success.
            return res.equals("epAddOk")? true:false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure the server kept the old state, so the box and the model go back to it.
            if(!success){
                jsonParser.infoDialogDinamic(context,
                        context.getResources().getString(R.string.saving_error_title),
                        context.getResources().getString(R.string.saving_error_text),
                        context.getResources().getString(R.string.continue_text));
                episodeAnimelistState.setChecked(action == 1);
                for (Episode e : data) if (e.eId == idEpisode) e.watch = action == 1 ? 1 : 0;
            } else {
                if(action == 0){
                    Toast.makeText(context,
                            context.getResources().getString(R.string.watched_episode),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.removed_episode),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Freed after both outcomes, so the next tap on any row can start a request.
            click = 0;
        }
    }
}
