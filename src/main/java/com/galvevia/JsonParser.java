/*
 * Sends form-encoded POST requests to a server, parses the reply as JSON, and turns arrays of
 * records into list objects for the app's screens, starting an image download for each record
 * through ImageStorage. Every request goes through getByPOST, which clears the shared reply
 * fields; makePostRequestHTTP or makePostRequestHTTPArray then parses the text left in input. The
 * list builders call the array variant and read one JSONObject per element. Because the reply
 * lives in instance fields, each call overwrites what the previous call on the same instance left.
 * Passing reHttpClient as true starts CheckConnectionTask alongside the request without waiting
 * for it. checkLogin combines isOnline, a loginCheck request and SharedPreferences to decide
 * whether the stored login still holds.
 */
package com.galvevia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.galvevia.lists.Anime;
import com.galvevia.lists.Author;
import com.galvevia.lists.ChatMessage;
import com.galvevia.lists.Comment;
import com.galvevia.lists.MapUserCoordinates;
import com.galvevia.lists.News;
import com.galvevia.lists.SelectFriendsOnMap;
import com.galvevia.lists.User;
import com.galvevia.lists.Wall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private boolean isConnected;
    /**
     * Connect timeout in milliseconds for the socket probe, shared by isOnline and
     * CheckConnectionTask, so each probe can hold its thread for up to 2500 ms.
     */
    private int timeoutMs = 2500;
    /**
     * Reply text handed to the JSON parsers; getByPOST resets it before every request, and the
     * parse methods copy input into it only when input is not null.
     */
    private String jsonStr = "";
    /**
     * Results of the latest array or object parse; getByPOST sets both to null before each request
     * and they stay null when parsing fails, which is how callers see a failure.
     */
    private JSONArray jsonArr = null;
    private JSONObject jsonObj = null;
    /**
     * Raw response body of the latest POST, as returned by HttpRequest.body().
     */
    private String input = null;
    public static DefaultHttpClient httpClient;
    /**
     * Used for the connectivity service, the probe host and port resources, preference reads and
     * as the owner of dialogs; the quit button of CheckConnectionTask casts it to Activity.
     */
    private Context context;

    /**
     * c is kept as given and later used as a dialog owner, so it needs to be an Activity context
     * whenever a method here may show a dialog.
     */
    public JsonParser(Context c) {
        context = c;
    }

    /**
     * Optionally fires the asynchronous connection check, then runs the two-argument overload and
     * catches anything it throws, so the caller gets null instead of an exception. The check runs
     * in parallel with the request and neither delays nor cancels it. reHttpClient must not be
     * null, because comparing it with true unboxes it. getByPOST clears jsonObj before connecting,
     * so a failed request never returns an earlier reply.
     */
    public JSONObject makePostRequestHTTP(String url, Map<String, String> params, Boolean reHttpClient) throws IOException {
        if (reHttpClient == true)
            new CheckConnectionTask(context).execute((Void)null); // Zkontroluj spojení
        try {
            makePostRequestHTTP(url, params);
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        // Returns the jsonObj field, which is null if this request failed or its body did not
        // parse.
        return jsonObj;
    }

    /**
     * Blocks the calling thread for the whole request. If the body is null or unparsable, null is
     * returned.
     */
    public JSONObject makePostRequestHTTP(String url, Map<String, String> params) throws IOException {
        getByPOST(url, params);
        if (input != null) {
            try {
                jsonStr = input;
            } catch (Exception e) {
                Log.e("Buffer Error", "Error converting result " + e.toString());
            }
        } else Log.w("Muj nul NULL", "NULL");
        // Only a top-level object parses here; a reply that is a JSON array throws JSONException
        // and yields null, which is why the list builders use makePostRequestHTTPArray.
        try {
            // On JSONException the field stays null, as getByPOST left it.
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return jsonObj;
    }

    /**
     * Same flow as makePostRequestHTTP but expects a top-level array. On failure null comes back.
     */
    public JSONArray makePostRequestHTTPArray(String url, Map<String, String> params) throws IOException {
        // Shares getByPOST with the object variant, so calling either one also clears the other's
        // last result.
        getByPOST(url, params);
        if (input != null) {
            try {
                jsonStr = input;
            } catch (Exception e) {
                Log.e("Buffer Error", "Error converting result " + e.toString());
            }
        } else Log.w("Muj nul ARRNULL", "NULL");
        try {
            // A reply whose top level is an object rather than an array fails here and returns
            // null; the list builders then return an empty list.
            jsonArr = new JSONArray(jsonStr);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return jsonArr;
    }

    /**
     * Sends params as a form-encoded POST body and reads the whole response as one string,
     * blocking until the server answers or the library fails.
     */
    private void getByPOST(String url, Map<String, String> params){
        // The previous reply is dropped first, so a failed or unparsable one is never taken for
        // this one.
        jsonStr = "";
        jsonObj = null;
        jsonArr = null;
        // Replaces the calling thread's StrictMode policy with one that permits everything, so the
        // blocking network call below is not stopped by StrictMode even on the main thread. The
        // policy stays in force on that thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Errors while connecting or reading surface as the library's unchecked
        // HttpRequestException, after the three reply fields have already been cleared.
        input = HttpRequest.post(url).form(params).body();
    }

    /**
     * Checks both that a network is active and that a TCP connect to the probe host and port
     * (connection_probe_host, connection_probe_port) succeeds within timeoutMs. Any IOException
     * yields false. Blocks the caller for up to timeoutMs.
     */
    public Boolean isOnline() {
        // Two-stage check: the active-network test runs first and the socket probe only if a
        // network is connected, so with no network false comes back at once without waiting on the
        // timeout.
        ConnectivityManager connMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        Boolean ok = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                // A fresh socket is created for each call; it only shows whether the connect
                // completes and is closed right after a success.
                Socket sock = new Socket();
                SocketAddress sockaddr = new InetSocketAddress(context.getString(R.string.connection_probe_host),
                        context.getResources().getInteger(R.integer.connection_probe_port));
                sock.connect(sockaddr, timeoutMs);
                sock.close();

                ok = true;
            } catch(IOException e) { }
        }
        return ok;
    }

    /**
     * Returns "WIFI" or "MOBILE" for those two network types, and an empty string when there is no
     * active network or it is of any other type, such as Ethernet. Whether that network is
     * actually connected is not checked.
     */
    public String connectionType (){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String networkType = "";
        if (info!=null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                networkType = "WIFI";
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                networkType = "MOBILE";
        }

        return networkType;
    }

    /**
     * Shows a non-cancelable prompt that the user is not logged in. The positive button starts
     * LoginActivity from ctx. The negative button does nothing beyond the dismissal AlertDialog
     * performs on any button press. ctx must be able to host a dialog, as an Activity can.
     */
    public void notLoged(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // With cancel disabled, back-press and outside touches do not close the dialog, so the
        // user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(ctx.getResources().getString(R.string.not_logged_title));
        builder.setMessage(ctx.getResources().getString(R.string.not_logged));

        builder.setPositiveButton(ctx.getResources().getString(R.string.title_activity_login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(ctx, LoginActivity.class);
                ctx.startActivity(intent);
            }
        });
        builder.setNegativeButton(ctx.getResources().getString(R.string.not_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog dialog = builder.create();
        // Button colors are set in the show listener because getButton returns the buttons only
        // once the dialog has been shown; before show() it returns null.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.alertDialogButton));
            }
        });
        dialog.show();
    }

    /**
     * Single-button, non-cancelable info dialog with caller-supplied title, message and button
     * text; pressing the button only dismisses it.
     */
    public void infoDialogDinamic(final Context ctx, String title, String msg, String btn){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);


        builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.alertDialogButton));
            }
        });
        dialog.show();
    }


    /**
     * Returns true only when a stored uid and token exist, isOnline succeeds, and the server
     * replies with "login" equal to "ok". It does blocking network work twice on the calling
     * thread: the probe, up to timeoutMs, then the POST. Offline, or with nothing stored, it
     * returns false and leaves the preferences untouched.
     */
    public boolean checkLogin(final Context ctx) {
        boolean log = false;
        // The preferences file and every key are named by string resources, so code that writes
        // the login has to use the same resource names for this read to find it.
        SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        // When the entries are absent, uid and token fall back to their defaults, which the next
        // check rejects.
        int uid = sharedPref.getInt(ctx.getResources().getString(R.string.uid), 0);
        String token = sharedPref.getString(ctx.getResources().getString(R.string.token), "");
        if (uid > 0 && !"".equals(token)) {
            String log_str = "";
            Boolean online = isOnline(); // Zkontroluj spojení
            try {
                if (online) {
                    // The request carries action=loginCheck plus the uid and token under the same
                    // resource-named keys used in the preferences.
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("action", "loginCheck");  //Zkontroluj přihlášení
                    param.put(ctx.getResources().getString(R.string.uid), String.valueOf(uid));
                    param.put(ctx.getResources().getString(R.string.token), token);
                    // Uses the two-argument overload, so no CheckConnectionTask dialog is raised
                    // here. A library exception goes to the outer catch, which logs it and leaves
                    // the result false.
                    JSONObject json = makePostRequestHTTP(ctx.getResources().getString(R.string.url), param);
                    try {
                        // A null reply or a missing "login" key lands in the empty catch. log_str
                        // then stays "". The stored login is cleared below only when the server
                        // answered; a failed or non-JSON reply keeps it, as offline does.
                        log_str = json.get("login").toString();
                    } catch (Exception e) {
                    }
                    if (log_str.equals("ok"))
                        log = true;
                    else if (json != null) {
                        // commit writes synchronously and clears uid, token and nick together, so
                        // a later checkLogin fails the stored-login test at once without any
                        // network call.
                        SharedPreferences.Editor editor = sharedPref.edit(); // Vymaz přihlášení
                        editor.putInt(ctx.getResources().getString(R.string.uid), 0);
                        editor.putString(ctx.getResources().getString(R.string.token), "");
                        editor.putString(ctx.getResources().getString(R.string.nick), "");
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
            }
        }
        return log;
    }

    /**
     * Builds Anime items from a JSON array reply; each element needs idAnime, nazevJaponsky,
     * pocetEpizod, zpracovani, status, rok1, rok2, hodnoceni and info. A missing key, a
     * non-integer id or an empty status throws inside the try, which stops the loop and returns
     * the items already added. For example, a bad element at index 3 yields a list of 3. A null
     * reply returns an empty list.
     */
    public List<Anime> getAnimeList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<Anime> animeArray = new ArrayList<Anime>();
        // Starts the probe task without waiting; parsing below goes ahead whatever the probe later
        // finds.
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);

        String aImgSource;
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                int aId;
                char aListState;
                String aImageUrl, aTitle, aEpCnt, aRating, aYear, aYear1, aYear2, aInfo, aType;

                for (int i = 0; i < json.length(); i++) {

                    JSONObject jsonobject = json.getJSONObject(i);
                    // getInt accepts a number or a numeric string such as "42"; anything else
                    // throws JSONException and ends the loop.
                    aId = jsonobject.getInt("idAnime");
                    aTitle = jsonobject.getString("nazevJaponsky");
                    aEpCnt = jsonobject.getString("pocetEpizod");
                    aType = jsonobject.getString("zpracovani");
                    // Only the first character of status is kept as the list-state char.
                    aListState = jsonobject.getString("status").charAt(0);
                    aYear1 = jsonobject.getString("rok1");
                    aYear2 = jsonobject.getString("rok2");
                    // Year range: rok1 "1998" with rok2 "2001" gives "1998 - 2001"; when rok2 is
                    // "0", only "1998" is kept.
                    aYear = aYear1 + (!aYear2.equals("0") ? " - " + aYear2 : "");
                    aRating = jsonobject.getString("hodnoceni");
                    aInfo = jsonobject.getString("info");
                    // Ratings other than "N/A" get a percent sign, so "87" becomes "87%" while
                    // "N/A" stays as is.
                    if (!aRating.equals("N/A")) aRating = aRating + "%";
                    // The image key is the id plus a suffix, e.g. id 42 gives "42-anime"; the same
                    // string goes to Anime and to ImageStorage as its third argument.
                    aImgSource = String.valueOf(aId)+"-anime";
                    aImageUrl = "http://animeportal.example/anime-img/" + aImgSource + ".jpg";
                    animeArray.add(new Anime(aId, aImgSource, aTitle, aType, aYear, aEpCnt, aRating, aListState, aInfo));

                    // Indices 0 to 10, the first 11 items, go through setImgInAsynch, and every
                    // later item goes through setImg; the type letter 'a' is passed with each.
                    if (i > 10)
                        imgStor.setImg(aImageUrl, null, aImgSource, 'a', true);  // Stažení obrázku do ListView
                    else
                        imgStor.setImgInAsynch(aImageUrl, null, aImgSource, 'a', true);  // Stažení obrázku do ListView
                }
            }
        } catch (Exception e) {
        }

        return animeArray;
    }

    /**
     * Same pattern as getAnimeList, but for characters. It reads the keys idPostava, jmeno, sex,
     * druh, status, vek, hodnoceni and info, and uses image key "<id>-apostavy" with type letter
     * 'c'. A failing element ends parsing and the items collected so far are returned.
     */
    public List<com.galvevia.lists.Character> getCharacterList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<com.galvevia.lists.Character> characterArray = new ArrayList<com.galvevia.lists.Character>();
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);

        String chImgSource, chImageUrl, chRating, chName, chType, chSex, chAge, chInfo;
        int chId;
        char chListState;
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {

                    JSONObject jsonobject = json.getJSONObject(i);
                    chId = jsonobject.getInt("idPostava");
                    chName = jsonobject.getString("jmeno");
                    chSex = jsonobject.getString("sex");
                    chType = jsonobject.getString("druh");
                    chListState = jsonobject.getString("status").charAt(0);
                    chAge = jsonobject.getString("vek");
                    chRating = jsonobject.getString("hodnoceni");
                    chInfo = jsonobject.getString("info");
                    // Same rating rule: "N/A" is kept, otherwise "64" becomes "64%".
                    if (!chRating.equals("N/A")) chRating = chRating + "%";
                    chImgSource = String.valueOf(chId)+"-apostavy";
                    chImageUrl = "http://animeportal.example/apostavy-img/" + chImgSource + ".jpg";
                    characterArray.add(new com.galvevia.lists.Character(chId, chImgSource, chName, chType, chSex, chAge, chRating, chListState, chInfo));

                    // Same split as the anime list: items 0 to 10 use setImgInAsynch, and from
                    // index 11 on setImg is used.
                    if (i > 10)
                        imgStor.setImg(chImageUrl, null, chImgSource, 'c', true);  // Stažení obrázku do ListView
                    else
                        imgStor.setImgInAsynch(chImageUrl, null, chImgSource, 'c', true);  // Stažení obrázku do ListView

                }
            }
        } catch (Exception e) {
        }
        return characterArray;
    }

    /**
     * Builds Author items with image key "<id>-tvurce" and type letter 't'. studio is read as an
     * int, so a non-numeric studio value ends the loop with the authors read so far. The element
     * count is logged before parsing.
     */
    public List<Author> getAuthorList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<Author> authorArray = new ArrayList<Author>();
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);

        String auImgSource, auName, birthDate, auRating, auInfo, auImageUrl;
        int studioId;
        int auId;
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                Log.w("Author arr length", String.valueOf(json.length()));
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    auId = jsonobject.getInt("idAutor");
                    auName = jsonobject.getString("jmeno");
                    birthDate = jsonobject.getString("datum");
                    auRating = jsonobject.getString("hodnoceni");
                    studioId = jsonobject.getInt("studio");
                    auInfo = jsonobject.getString("info");
                    if (!auRating.equals("N/A")) auRating = auRating + "%";
                    auImgSource = String.valueOf(auId)+"-tvurce";
                    auImageUrl = "http://animeportal.example/tvurce-img/" + auImgSource + ".jpg";
                    authorArray.add(new Author(auId, auImgSource, auName, birthDate, studioId, auRating, auInfo));

                    if (i > 10)
                        imgStor.setImg(auImageUrl, null, auImgSource, 't', true);  // Stažení obrázku do ListView
                    else
                        imgStor.setImgInAsynch(auImageUrl, null, auImgSource, 't', true);  // Stažení obrázku do ListView

                }
            }
        } catch (Exception e) {
        }
        return authorArray;
    }

    /**
     * Builds User items from a people list. The avatar flag decides the image: 1 means a per-user
     * image named after the nick. Any other value means a placeholder chosen by sex, where only
     * the exact value "muž" gets the male one and every other value gets the female one.
     */
    public List<User> getUserList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<User> userArray = new ArrayList<User>();
        int u_id;
        int friend;
        int friendConf;
        String uNick, uAvatar, uSex, uCity, uRegion, uImageUrl;
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    u_id = jsonobject.getInt("idUzivatel");
                    // Here avatar is an int flag compared with 1 below, not an image name.
                    int uVyuzito = jsonobject.getInt("avatar"); //ano - 1, ne - 0
                    uNick = jsonobject.getString("nick");
                    uRegion = jsonobject.getString("kraj");
                    uCity = jsonobject.getString("mesto");
                    uSex = jsonobject.getString("sex");
                    friend = jsonobject.getInt("pritel");
                    friendConf = jsonobject.getInt("pritelZadost");
                    // Example: avatar 0 with sex "muž" gives key "male" and the male placeholder;
                    // avatar 1 with nick "abc" gives key "abc" and the nick-based URL.
                    if (uVyuzito != 1) { // Pokud uživatel nemá avatar načti správný obrázek
                        if (uSex.equals("muž")) {
                            uImageUrl = "http://animeportal.example/design/unknown-male.jpg";
                            uAvatar = "male";
                        }
                        else {
                            uImageUrl = "http://animeportal.example/design/unknown-female.jpg";
                            uAvatar = "female";
                        }
                    }
                    else {
                        uImageUrl = "http://animeportal.example/avatar/" + uNick + ".jpg";
                        uAvatar = uNick;
                    }
                    userArray.add(new User(u_id, uAvatar, uNick, uSex, uRegion, uCity, friend, friendConf));
                    // The threshold here is 12, so indices 0 to 12, the first 13 users, use
                    // setImgInAsynch, and later ones use setImg.
                    if (i > 12)
                        imgStor.setImg(uImageUrl, null, uAvatar, 'u', true);  // Stažení obrázku do ListView
                    else
                        imgStor.setImgInAsynch(uImageUrl, null, uAvatar, 'u', true);  // Stažení obrázku do ListView
                }
            }
        } catch (Exception e) {
        }
        return userArray;
    }

    /**
     * Like getUserList, but for conversation rows. It adds the last message time and text, the
     * read value, the online flag and onMap, and uses the User constructor that takes them. Its
     * keys differ from getUserList (uid, friend, friendConfirm), so each parser stops on the
     * other's replies at the first element.
     */
    public List<User> getChatList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {

        List<User> userArray = new ArrayList<User>();
        int u_id, isOnline;
        int friend;
        int friendConf;
        int hasMessage;
        int onMap;
        String uNick, uAvatar, uSex, uImageUrl, uLastMsgTime, uLastMsg;
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    u_id = jsonobject.getInt("uid");
                    int uVyuzito = jsonobject.getInt("avatar"); //ano -> 1, ne -> 0
                    uNick = jsonobject.getString("nick");
                    uLastMsgTime = jsonobject.getString("date");
                    uLastMsg = jsonobject.getString("text");
                    uSex = jsonobject.getString("sex");
                    friend = jsonobject.getInt("friend");
                    friendConf = jsonobject.getInt("friendConfirm");
                    isOnline = jsonobject.getInt("online");
                    // The read value is passed on unchanged as the hasMessage argument.
                    hasMessage = jsonobject.getInt("read");
                    onMap = jsonobject.getInt("onMap");
                    if (uVyuzito != 1) { // Pokud uživatel nemá avatar načti správný obrázek
                        if (uSex.equals("muž")) {
                            uImageUrl = "http://animeportal.example/design/unknown-male.jpg";
                            uAvatar = "male";
                        }
                        else {
                            uImageUrl = "http://animeportal.example/design/unknown-female.jpg";
                            uAvatar = "female";
                        }
                    }
                    else {
                        uImageUrl = "http://animeportal.example/avatar/" + uNick + ".jpg";
                        uAvatar = uNick;
                    }
                    userArray.add(new User(u_id, uAvatar, uNick, uSex, uLastMsgTime,
                            uLastMsg, hasMessage, friend, friendConf, isOnline, onMap));
                    // The threshold is 12 again: the first 13 rows load through setImgInAsynch,
                    // the rest through setImg.
                    if (i > 12)
                        imgStor.setImg(uImageUrl, null, uAvatar, 'u', true);  // Stažení obrázku do ListView
                    else
                        imgStor.setImgInAsynch(uImageUrl, null, uAvatar, 'u', true);  // Stažení obrázku do ListView
                }
            }
        } catch (Exception e) {
        }
        return userArray;
    }

    /**
     * Builds Comment items. The grade becomes "N/10", so "8" gives "8/10", while "N/A" becomes an
     * empty grade. The placeholder choice compares only the first character of sex with 'm',
     * whereas getUserList compares the whole string with "muž".
     */
    public List<Comment> getCommentList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<Comment> commentArray = new ArrayList<Comment>();
        int cId;
        int cUser_id;
        String cText;
        String uNick;
        String cDate;
        String cGrade;
        String uAvatar;
        String uImageUrl;
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    cId = jsonobject.getInt("ID_komentar");
                    cUser_id = jsonobject.getInt("ID_uzivatel");
                    cText = jsonobject.getString("komentar");
                    cDate = jsonobject.getString("datum");
                    cGrade = jsonobject.getString("hodnoceni");
                    // An empty sex string throws here and ends the loop with the comments already
                    // collected.
                    char cSex = jsonobject.getString("sex").charAt(0);
                    int cVyuzito = jsonobject.getInt("avatar");
                    uNick = jsonobject.getString("nick");
                    if (cGrade.equals("N/A"))
                        cGrade = "";
                    else cGrade += "/10";
                    if (cVyuzito != 1) { // Pokud uživatel nemá avatar načti správný obrázek
                        if (cSex == 'm') {
                            uImageUrl = "http://animeportal.example/design/unknown-male.jpg";
                            uAvatar = "male";
                        }
                        else {
                            uImageUrl = "http://animeportal.example/design/unknown-female.jpg";
                            uAvatar = "female";
                        }
                    }
                    else {
                        uImageUrl = "http://animeportal.example/avatar/" + uNick + ".jpg";
                        uAvatar = uNick;
                    }
                    commentArray.add(new Comment(cId, cUser_id, uAvatar, uNick, cText, cDate, cGrade));
                    // Only the first five comments, indices 0 to 4, use setImgInAsynch; from index
                    // 5 on, setImg is used.
                    if (i > 4)
                        imgStor.setImg(uImageUrl, null, uAvatar, 'u', true);  // Stažení obrázku do ListView
                    else
                        imgStor.setImgInAsynch(uImageUrl, null, uAvatar, 'u', true);  // Stažení obrázku do ListView
                }
            }
        } catch (Exception e) {
        }
        return commentArray;
    }

    /**
     * Builds ChatMessage items for one conversation. my_uid is compared with each message's uid to
     * set the boolean constructor argument: with my_uid 7, a message from uid 7 gets true and one
     * from uid 9 gets false.
     */
    public List<ChatMessage> getMessageList(String url, HashMap<String, String> params,int
            my_uid, Boolean reHttpClient) throws IOException {
        List<ChatMessage> msgArray = new ArrayList<ChatMessage>();
        int msgId;
        int uId;
        char uSex;
        String msgText;
        String uAvatar;
        String uNick;
        String dateTime;
        String uImageUrl;
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    msgId = jsonobject.getInt("ID_zprava");
                    msgText = jsonobject.getString("zprava");
                    uId = jsonobject.getInt("uid");
                    int uVyuzito = jsonobject.getInt("avatar");
                    uNick = jsonobject.getString("nick");
                    uSex = jsonobject.getString("sex").charAt(0);
                    dateTime = jsonobject.getString("datum");
                    if (uVyuzito != 1) { // Pokud uživatel nemá avatar načti správný obrázek
                        if (uSex == 'm') {
                            uImageUrl = "http://animeportal.example/design/unknown-male.jpg";
                            uAvatar = "male";
                        }
                        else {
                            uImageUrl = "http://animeportal.example/design/unknown-female.jpg";
                            uAvatar = "female";
                        }
                    }
                    else {
                        uImageUrl = "http://animeportal.example/avatar/" + uNick + ".jpg";
                        uAvatar = uNick;
                    }
                    msgArray.add(new ChatMessage(msgId, (my_uid == uId), msgText, uId, uAvatar, dateTime));
                    // Indices 0 to 10 load through setImgInAsynch and later ones through setImg.
                    if (i > 10)
                        imgStor.setImg(uImageUrl, null, uAvatar, 'u', true);
                    else
                        imgStor.setImgInAsynch(uImageUrl, null, uAvatar, 'u', true);
                }
            }
        } catch (Exception e) {
        }
        return msgArray;
    }

    /**
     * Builds map markers. It takes no reHttpClient, so it never starts CheckConnectionTask. lat
     * and lon arrive as strings and are parsed with Double.parseDouble: "50.08" parses, while a
     * non-numeric value throws NumberFormatException, which the catch turns into an early return
     * of the markers collected so far.
     */
    public List<MapUserCoordinates> getMapCoordinatesList(String url, HashMap<String, String> params) throws IOException {
        List<MapUserCoordinates> coordinatesArray = new ArrayList<MapUserCoordinates>();
        int uId;
        String latStr, lonStr;
        double latitude, longitude;
        String nick;
        String modText;
        String info;
        String avatar;
        String avatarUrl;
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    uId = jsonobject.getInt("uid");
                    latStr = jsonobject.getString("lat");
                    lonStr = jsonobject.getString("lon");
                    char sex = jsonobject.getString("sex").charAt(0);
                    int hasAvatar = jsonobject.getInt("avatar");
                    nick = jsonobject.getString("nick");
                    info = jsonobject.getString("info");
                    int mod = jsonobject.getInt("mod");
                    boolean findFriendsMode;
                    modText = jsonobject.getString("modText");

                    latitude = Double.parseDouble(latStr);
                    longitude = Double.parseDouble(lonStr);
                    // Any non-zero mod value counts as find-friends mode.
                    findFriendsMode = mod != 0;
                    if (hasAvatar != 1) { // Pokud uživatel nemá avatar načti správný obrázek
                        if (sex == 'm') {
                            avatarUrl = "http://animeportal.example/design/unknown-male.jpg";
                            avatar = "male";
                        }
                        else {
                            avatarUrl = "http://animeportal.example/design/unknown-female.jpg";
                            avatar = "female";
                        }
                    }
                    else {
                        avatarUrl = "http://animeportal.example/avatar/" + nick + ".jpg";
                        avatar = nick;
                    }
                    // After each marker is added, its avatar is requested with setImgInAsynch
                    // whatever the index; there is no setImg branch here.
                    coordinatesArray.add(new MapUserCoordinates(uId, new LatLng(latitude, longitude), nick, avatar, findFriendsMode, modText, sex, info));

                    //Nahraju avatar a uložím ho se jménem uživatele
                    imgStor.setImgInAsynch(avatarUrl, null, avatar , 'u', true);
                }
            }
        } catch (Exception e) {
        }

        return coordinatesArray;
    }

    /**
     * Builds Notification items from uid, typ, nick and info. No images are requested and no
     * connection check runs. A failing element stops the loop and the earlier notifications are
     * returned.
     */
    public List<com.galvevia.lists.Notification> getNotification(String url, HashMap<String, String> params) throws IOException {
        List<com.galvevia.lists.Notification> notificationArray = new ArrayList<com.galvevia.lists.Notification>();
        int uId;
        String type;
        String nick;
        String info;
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);

                    uId = jsonobject.getInt("uid");
                    type = jsonobject.getString("typ");
                    nick = jsonobject.getString("nick");
                    info = jsonobject.getString("info");
                        notificationArray.add(new com.galvevia.lists.Notification(type, uId, nick, info));
                }
            }
        } catch (Exception e) {
        }

        return notificationArray;
    }

    /**
     * Builds News items. cover is used directly as the download URL, and the image is requested
     * under the news ID string with type letter 'n'; every item uses setImgInAsynch.
     */
    public List<News> getNewsList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<News> newsArray = new ArrayList<News>();
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);
        String nCover;
        String nTitle;
        String nText;
        String nDate;
        String nUrlStr;
        String nId;
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    nId = jsonobject.getString("ID");
                    nCover = jsonobject.getString("cover");
                    nTitle = jsonobject.getString("title");
                    nText = jsonobject.getString("text");
                    nDate = jsonobject.getString("date");
                    nUrlStr = jsonobject.getString("url_str");
                    newsArray.add(new News(nCover, nDate, nTitle, nText, nUrlStr, nId));
                    imgStor.setImgInAsynch(nCover, null, nId, 'n', true);
                }
            }
        } catch (Exception e) {
        }

        return newsArray;
    }

    /**
     * Builds the list of friends for map selection. notShowOnMap is read as an int and passed on
     * as given. No images are loaded.
     */
    public List<SelectFriendsOnMap> getSelectFriendsOnMapList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<SelectFriendsOnMap> friendsArray = new ArrayList<SelectFriendsOnMap>();
        int u_id, onBan;
        String uNick;
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    u_id = jsonobject.getInt("uid");
                    uNick = jsonobject.getString("nick");
                    onBan = jsonobject.getInt("notShowOnMap");
                    friendsArray.add(new SelectFriendsOnMap(u_id, uNick, onBan));
                }
            }
        } catch (Exception e) {
        }
            return friendsArray;
    }

    /**
     * Builds Wall items. Every element needs wId, wallItemType, uId, nick, avatar, date and title.
     * Elements whose wallItemType is not 1 also need id, idType, idName, idRank and moreInfoText;
     * otherwise the loop stops at that element.
     */
    public List<Wall> getWallList(String url, HashMap<String, String> params, Boolean reHttpClient) throws IOException {
        List<Wall> wallArray = new ArrayList<Wall>();
        if (reHttpClient == true) new CheckConnectionTask(context).execute((Void)null);

        String wallDate, title, avatar, idName, idRank, moreInfoText, wallItemImgUrl;
        int wallItemType, wId, uId, id;
        char idType = 'x';
        JSONArray json;
        json = makePostRequestHTTPArray(url, params);
        ImageStorage imgStor = new ImageStorage();
        String wallItemNick = null;
        // These are declared before the loop and keep their values between elements. An element of
        // type 1 does not read them, so it carries whatever the last earlier element set, or 0,
        // 'x' and null if none did.
        id = 0;
        idName = null;
        idRank = null;
        moreInfoText = null;
        try {
            if (json != null) {
                Log.w("Wall arr length", " " + String.valueOf(json.length()));
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonobject = json.getJSONObject(i);
                    wId = jsonobject.getInt("wId");
                    wallItemType = jsonobject.getInt("wallItemType");
                    uId = jsonobject.getInt("uId");
                    wallItemNick = jsonobject.getString("nick");
                    avatar = jsonobject.getString("avatar");
                    wallDate = jsonobject.getString("date");
                    title = jsonobject.getString("title");
                    if (wallItemType != 1) {
                        id = jsonobject.getInt("id");
                        idType = jsonobject.getString("idType").charAt(0);
                        idName = jsonobject.getString("idName");
                        idRank = jsonobject.getString("idRank");
                        moreInfoText = jsonobject.getString("moreInfoText");
                    }
                    // avatar selects the image: "male" and "female" pick the placeholders, and any
                    // other value picks the nick-based image. The image is then requested under
                    // the avatar value.
                    if (avatar.equals("male"))
                        wallItemImgUrl = "http://animeportal.example/design/unknown-male.jpg";
                    else if (avatar.equals("female"))
                        wallItemImgUrl = "http://animeportal.example/design/unknown-female.jpg";
                    else
                        wallItemImgUrl = "http://animeportal.example/avatar/" + wallItemNick + ".jpg";

                    // The constructor is chosen by wId, not by wallItemType: wId 1 gets the
                    // seven-argument form, and every other wId gets the full form with the detail
                    // fields.
                    if (wId != 1)
                        wallArray.add(new Wall(wId, wallItemType, uId, wallItemNick, avatar, wallDate, title, id, idType, idName, idRank, moreInfoText));
                    else
                        wallArray.add(new Wall(wId, wallItemType, uId, wallItemNick, avatar, wallDate, title));
                    // Indices 0 to 10 use setImgInAsynch and later ones use setImg.
                    if (i > 10)
                        imgStor.setImg(wallItemImgUrl, null, avatar, 'u', true);
                    else
                        imgStor.setImgInAsynch(wallItemImgUrl, null, avatar, 'u', true);
                }
            }
        } catch (Exception e) {
        }

        return wallArray;
    }

    /**
     * A non-static inner class, so it reads the outer instance's timeoutMs. doInBackground runs
     * the socket probe on a background thread, and onPostExecute runs on the UI thread, showing a
     * no-connection dialog only when the probe fails. Unlike isOnline, it skips the
     * ConnectivityManager check and goes straight to the socket connect.
     */
    public class CheckConnectionTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Shadows the outer field; the list methods pass the parser's own context here, and the
         * dialog and resources use it.
         */
        private Context context;

        public CheckConnectionTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            Boolean reachable;
            try {
                Socket sock = new Socket();
                SocketAddress sockaddr = new InetSocketAddress(context.getString(R.string.connection_probe_host),
                        context.getResources().getInteger(R.integer.connection_probe_port));
                sock.connect(sockaddr, timeoutMs);
                sock.close();
                reachable = true;
            } catch (IOException e) {
                reachable = false;
            }
            return reachable;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // doInBackground returns a non-null Boolean on both of its paths, so this unboxing
            // comparison only decides whether the dialog appears.
            if (success == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setCancelable(false);
                builder.setTitle(context.getResources().getString(R.string.no_connection_title));
                builder.setMessage(context.getResources().getString(R.string.no_connection));

                builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                // The quit button finishes the Activity and then ends the whole process with
                // System.exit(0); context must be an Activity, or the cast throws
                // ClassCastException.
                builder.setNegativeButton(context.getResources().getString(R.string.end_aplication), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((Activity) context).finish();
                        System.exit(0);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                context.getResources().getColor(R.color.alertDialogButton));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                context.getResources().getColor(R.color.alertDialogButton));
                    }
                });
                // show() can throw when the owning Activity's window is already gone by the time
                // the task completes; the empty catch then drops the dialog instead of crashing.
                try {
                    dialog.show();
                } catch (Exception ex) {
                }
            }
        }
    }

}
