/*
 * Robolectric tests of the anime detail screen and its tabs. Each test builds AnimeActivity from
 * an intent with ANIME_ID, ANIME_NAME and ANIME_RANK and waits for the info tab. It then clicks
 * buttons, rows and dialog buttons, and checks both the current screen and a newly opened one. The
 * expected texts, counts, ranks and states are the data the server returns for these users and
 * anime ids. Dialog handlers run from the main looper, so press() idles the looper after each
 * click. Toasts are reset once they are matched, so a later wait cannot pass on an old one.
 */
package com.galvevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnimeTest extends AppTestBase {

    /** Opens an anime as an anime row does (AnimeAdapter), and waits for the info tab. */
    private AnimeActivity openAnime(int id, String name, String rank) throws Exception {
        Intent intent = new Intent(context(), AnimeActivity.class);
        intent.putExtra("ANIME_ID", id);
        intent.putExtra("ANIME_NAME", name);
        // The rank is passed as finished text: "75%" appears unchanged in R.id.anime_rank.
        intent.putExtra("ANIME_RANK", rank);
        return open(intent);
    }

    private AnimeActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the info tab is
        // awaited.
        AnimeActivity activity = Robolectric.buildActivity(AnimeActivity.class, intent).setup().get();
        loadedTab(activity, 0);
        return activity;
    }

    private static List<Boolean> ticks(Activity activity) {
        // One entry per episode row, in list order, true where the watched box is ticked. The list
        // is compared as a string, for example "[true, true, true, false]".
        List<Boolean> out = new ArrayList<>();
        for (View row : rows(list(tab(activity, 0), R.id.id_of_anime_episode_list)))
            out.add(((CheckBox) row.findViewById(R.id.episode_list_episode_animelist_add)).isChecked());
        return out;
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the open single-choice animelist dialog and confirms it. */
    private static void chooseState(int index) {
        AlertDialog dialog = latestDialog();
        // Passing the index as both position and id selects that entry the way a tap would, before
        // the positive button confirms it.
        dialog.getListView().performItemClick(null, index, index);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private void waitForToast(int id) throws Exception {
        // The toast is matched by its text, so the string resource is resolved first. The reset
        // afterwards stops a later wait for the same toast from passing on this one.
        waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void detailShowsHeaderInfoEpisodesAndTheUsersState() throws Exception {
        // Sakura has anime 3 in progress with episodes 1 to 3 watched. This shows as "Rozkoukáno"
        // in green and as ticks on the first three of four rows.
        login("sakura", "sakura123");
        AnimeActivity activity = openAnime(3, "Tetsu no Kyojin", "75%");

        assertEquals("Tetsu no Kyojin", text(activity, R.id.anime_title));
        assertEquals("75%", text(activity, R.id.anime_rank));
        assertEquals("TV Série", text(activity, R.id.anime_info_type));
        assertEquals("12", text(activity, R.id.anime_info_episode));
        Button state = button(activity, R.id.anime_info_button_animelist);
        assertEquals("Rozkoukáno", state.getText().toString());
        assertEquals(color(R.color.greenState), state.getCurrentTextColor());
        // Sakura has no ranking of her own yet, so the button keeps its default title. Compare
        // rankingIsSaved, which ends with "7/10".
        assertEquals(string(R.string.button_title_rank), text(activity, R.id.anime_info_button_rank));
        assertEquals("[1, 2, 3, 4]", texts(list(tab(activity, 0), R.id.id_of_anime_episode_list),
                R.id.episode_list_episode_number).toString());
        assertEquals("[true, true, true, false]", ticks(activity).toString());
        // Opening the detail stores its id as a string under prefAnimeLastId in the default
        // preferences.
        assertEquals("3", android.preference.PreferenceManager.getDefaultSharedPreferences(context())
                .getString("prefAnimeLastId", ""));
    }

    @Test
    public void rankingIsSavedAndShownOnTheButton() throws Exception {
        login("hana", "hana123");
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        button(activity, R.id.anime_info_button_rank).performClick();
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(7);
        assertEquals("Hodnocení: 7/10", ((TextView) dialog.findViewById(R.id.rankValue)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForToast(R.string.rank_saved);
        assertEquals("7/10", text(activity, R.id.anime_info_button_rank));

        // A new activity for the same anime shows "7/10", so the ranking was saved and did not
        // only change the button.
        AnimeActivity again = openAnime(1, "Hoshi no Kakera", "70%");
        assertEquals("7/10", text(again, R.id.anime_info_button_rank));
    }

    @Test
    public void rankNotificationOpensTheRankPrompt() throws Exception {
        login("sakura", "sakura123");
        Intent intent = new Intent(context(), AnimeActivity.class);
        intent.putExtra("ANIME_ID", 7);
        intent.putExtra("ANIME_NAME", "Yoru no Kagami");
        intent.putExtra("ANIME_RANK", "N/A");
        // RANK_REQUEST is the string "true", not a boolean. With it, the ranking dialog is already
        // showing once the screen has loaded.
        intent.putExtra("RANK_REQUEST", "true");
        open(intent);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.ranking_title_anime), titleOf(dialog));
    }

    @Test
    public void animelistStateSetsAllEpisodesAndRemoves() throws Exception {
        login("hana", "hana123");
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        Button state = button(activity, R.id.anime_info_button_animelist);

        // Anime 1 starts outside hana's list. Index 3 of the state dialog gives "Pozastaveno" in
        // orange.
        state.performClick();
        assertEquals(string(R.string.add_to_animelist), titleOf(latestDialog()));
        chooseState(3);
        waitForToast(R.string.anime_added_to_animelsit);
        assertEquals("Pozastaveno", state.getText().toString());
        assertEquals(color(R.color.orangeState), state.getCurrentTextColor());

        state.performClick();
        // The dialog has six entries once the anime is in the list; index 5 is the removal used
        // further down.
        assertEquals(6, latestDialog().getListView().getAdapter().getCount());
        // Index 0 opens a second dialog asking whether to tick every episode. Confirming it gives
        // [true, true, true, true, false], so the fifth row stays unticked.
        chooseState(0);
        AlertDialog allEpisodes = latestDialog();
        assertEquals(string(R.string.add_to_animelist_watched), titleOf(allEpisodes));
        press(allEpisodes, AlertDialog.BUTTON_POSITIVE);
        waitForToast(R.string.anime_added_to_animelsit);
        assertEquals("Zhlédnuto", state.getText().toString());
        assertEquals(color(R.color.blueState), state.getCurrentTextColor());
        assertEquals("[true, true, true, true, false]", ticks(activity).toString());
        // A newly opened screen shows the same ticks, so they come from the server and not only
        // from the adapter.
        assertEquals("[true, true, true, true, false]", ticks(openAnime(1, "Hoshi no Kakera", "70%")).toString());

        state.performClick();
        // Removal resets the button's title and colour and unticks every row, both here and after
        // reopening.
        chooseState(5);
        waitForToast(R.string.anime_removed_from_animelsit);
        assertEquals(string(R.string.button_title_to_animelist), state.getText().toString());
        assertEquals(color(R.color.textColorPrimary), state.getCurrentTextColor());
        assertEquals("[false, false, false, false, false]", ticks(activity).toString());
        AnimeActivity again = openAnime(1, "Hoshi no Kakera", "70%");
        assertEquals(string(R.string.button_title_to_animelist), text(again, R.id.anime_info_button_animelist));
        assertEquals("[false, false, false, false, false]", ticks(again).toString());
    }

    @Test
    public void episodesAreTickedAndUnticked() throws Exception {
        login("sakura", "sakura123");
        AnimeActivity activity = openAnime(3, "Tetsu no Kyojin", "75%");
        List<View> episodes = rows(list(tab(activity, 0), R.id.id_of_anime_episode_list));

        // A box click ticks episode 4 and a plain row tap unticks episode 1. Each toast is awaited
        // before the next action.
        episodes.get(3).findViewById(R.id.episode_list_episode_animelist_add).performClick();
        waitForToast(R.string.watched_episode);
        episodes.get(0).performClick();
        waitForToast(R.string.removed_episode);
        assertEquals("[false, true, true, true]", ticks(activity).toString());
        assertEquals("[false, true, true, true]", ticks(openAnime(3, "Tetsu no Kyojin", "75%")).toString());
    }

    @Test
    public void episodeTicksStayAsTheServerHasThem() throws Exception {
        login("sakura", "sakura123");
        AnimeActivity activity = openAnime(3, "Tetsu no Kyojin", "75%");
        List<View> episodes = rows(list(tab(activity, 0), R.id.id_of_anime_episode_list));
        CheckBox first = episodes.get(0).findViewById(R.id.episode_list_episode_animelist_add);
        episodes.get(3).findViewById(R.id.episode_list_episode_animelist_add).performClick();
        // tapped while the first request runs: ignored, and the box stays as it was
        first.performClick();
        // The box is unchanged right after the tap, before the first request has finished.
        assertTrue(first.isChecked());
        waitForToast(R.string.watched_episode);

        // an untick the server never gets leaves the episode ticked
        whileServerDown(() -> {
            first.performClick();
            // Waits until the box is ticked again, which means the failed untick was rolled back
            // while the server was down.
            waitFor(first::isChecked);
        });
        // Episode 1 stays as the server has it after both the ignored tap and the failed untick,
        // and episode 4 is ticked from the first request.
        assertEquals("[true, true, true, true]", ticks(activity).toString());
    }

    @Test
    public void episodeOfAnAnimeNotInTheListOpensTheListDialog() throws Exception {
        login("hana", "hana123");
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        CheckBox box = (CheckBox) rows(list(tab(activity, 0), R.id.id_of_anime_episode_list)).get(0)
                .findViewById(R.id.episode_list_episode_animelist_add);
        // For an anime outside the user's list, the tick is refused and the add-to-list dialog
        // opens instead.
        box.performClick();
        assertEquals(false, box.isChecked());
        assertEquals(string(R.string.add_to_animelist), titleOf(latestDialog()));
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() throws Exception {
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        // Without login() the rank button is disabled, and a row tap shows the not-logged-in
        // dialog instead.
        assertEquals(false, button(activity, R.id.anime_info_button_rank).isEnabled());
        rows(list(tab(activity, 0), R.id.id_of_anime_episode_list)).get(0).performClick();
        assertEquals(string(R.string.not_logged_title), titleOf(latestDialog()));
    }

    @Test
    public void shareSendsNameYearAndLink() throws Exception {
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        button(activity, R.id.anime_info_button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared name differs from the ANIME_NAME extra, so the text is built from the loaded
        // details and not from the intent.
        assertEquals("Anime: Střepy hvězd (2015 - 2016)\nhttp://anime.anisite.example/anime.php?anime=1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statisticsFillStateCountsPieAndRankBars() throws Exception {
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        // Tab 1 holds the statistics. For this anime its three state counters read 2, 0 and 1.
        View tab = selectTab(activity, 1);
        assertEquals("2", ((TextView) tab.findViewById(R.id.anime_zhlednuto)).getText().toString());
        assertEquals("0", ((TextView) tab.findViewById(R.id.anime_rozkoukano)).getText().toString());
        assertEquals("1", ((TextView) tab.findViewById(R.id.anime_zahozeno)).getText().toString());
        // the pie gets men and women, the rank chart one bar per rank 0..10 at x = rank
        PieChart pie = tab.findViewById(R.id.chart);
        List<Float> slices = new ArrayList<>();
        for (PieEntry e : ReflectionHelpers.<PieData>getField(pie, "data").getDataSet().getEntries()) slices.add(e.getValue());
        // Two slices, 2 then 1, which are the same three users split in two.
        assertEquals("[2.0, 1.0]", slices.toString());
        assertEquals("muži", ReflectionHelpers.getField(pie, "centerText").toString());
        BarData bars = ReflectionHelpers.getField(tab.findViewById(R.id.rank_graph), "data");
        List<Float> heights = new ArrayList<>();
        List<BarEntry> entries = bars.getDataSets().get(0).getEntries();
        // Each bar's x must equal its index. If a bar for an unrated rank were missing, the bars
        // after it would shift and this check would fail.
        for (int i = 0; i < entries.size(); i++) {
            assertEquals(i, entries.get(i).getX(), 0f);
            heights.add(entries.get(i).getY());
        }
        // Eleven bars for ranks 0 to 10; ranks 4, 8 and 9 have one vote each.
        assertEquals("[0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0]", heights.toString());
    }

    @Test
    public void charactersStaffAndRelatedAnimeAreSortedAndOpenTheirScreens() throws Exception {
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");

        // Tab 3 splits characters into main, minor and other lists. An empty list is hidden (GONE)
        // instead of being shown empty.
        View characters = selectTab(activity, 3);
        assertEquals("[Aoi Tsukishima, Riku Hayase]",
                texts(list(characters, R.id.id_of_anime_character_main), R.id.character_list_item_name).toString());
        assertEquals("[Gouda Takeshi]",
                texts(list(characters, R.id.id_of_anime_character_minor), R.id.character_list_item_name).toString());
        assertEquals(View.GONE, list(characters, R.id.id_of_anime_character_other).getVisibility());
        rows(list(characters, R.id.id_of_anime_character_minor)).get(0).performClick();
        // The row tap starts the character screen with the row's id as CHARACTER_ID.
        // getNextStartedActivity reads that intent without running the screen.
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra("CHARACTER_ID", 0));

        // Tab 4 lists staff by role. One person can fill several roles, as Ishida Haruki does for
        // direction and script.
        View staff = selectTab(activity, 4);
        assertEquals("[Studio Kumo]", texts(list(staff, R.id.id_of_anime_author_studio), R.id.author_list_item_name).toString());
        assertEquals("[Ishida Haruki]", texts(list(staff, R.id.id_of_anime_author_direct), R.id.author_list_item_name).toString());
        assertEquals("[Ishida Haruki]", texts(list(staff, R.id.id_of_anime_author_script), R.id.author_list_item_name).toString());
        assertEquals("[Nakamura Yui]", texts(list(staff, R.id.id_of_anime_author_music), R.id.author_list_item_name).toString());
        assertEquals("[Sato Mirai]", texts(list(staff, R.id.id_of_anime_author_sing), R.id.author_list_item_name).toString());
        assertEquals(View.GONE, list(staff, R.id.id_of_anime_author_original).getVisibility());
        rows(list(staff, R.id.id_of_anime_author_music)).get(0).performClick();
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra("AUTHOR_ID", 0));

        // Tab 5 has top, similar and related lists. Similar rows show their relation text in the
        // added-info field.
        View related = selectTab(activity, 5);
        assertEquals("[Tetsu no Kyojin]",
                texts(list(related, R.id.id_of_anime_recommendation_top), R.id.anime_list_item_name).toString());
        ListView similar = list(related, R.id.id_of_anime_recommendation_similar);
        assertEquals("[Hoshi no Kakera: Gekijouban]", texts(similar, R.id.anime_list_item_name).toString());
        assertEquals("[Pokračování]", texts(similar, R.id.anime_list_item_added_info).toString());
        assertEquals("[Mahou Shoujo Rin]",
                texts(list(related, R.id.id_of_anime_recommendation_related), R.id.anime_list_item_name).toString());
        rows(similar).get(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The opened detail gets the related anime's own id and name, the same extras openAnime
        // passes.
        assertEquals(8, opened.getIntExtra("ANIME_ID", 0));
        assertEquals("Hoshi no Kakera: Gekijouban", opened.getStringExtra("ANIME_NAME"));
    }

    @Test
    public void commentIsAddedThenTheOwnOneEdited() throws Exception {
        login("hana", "hana123");
        AnimeActivity activity = openAnime(1, "Hoshi no Kakera", "70%");
        View comments = selectTab(activity, 2);
        ListView list = list(comments, R.id.id_of_anime_comment_list);
        // Hana has no comment on anime 1 yet, so the fab below opens the add dialog.
        assertEquals("[sakura, kenji]", texts(list, R.id.comment_list_item_nick).toString());

        comments.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(string(R.string.comment_title_add), titleOf(dialog));
        ((EditText) dialog.findViewById(R.id.commentText)).setText("Hvězdy & hudba 100%");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The new comment goes to the top of the list: hana, sakura, kenji.
        assertEquals("[hana, sakura, kenji]", texts(list, R.id.comment_list_item_nick).toString());
        assertEquals("Hvězdy & hudba 100%", texts(list, R.id.comment_list_item_comment).get(0));

        comments.findViewById(R.id.fab).performClick();
        dialog = latestDialog();
        // Now that hana has a comment, the same fab opens it for editing.
        assertEquals(string(R.string.comment_title_edit), titleOf(dialog));
        EditText text = (EditText) dialog.findViewById(R.id.commentText);
        // the edit box gets the comment as the server stores it, as HTML
        assertEquals("Hvězdy &amp; hudba 100%", text.getText().toString());
        text.setText("Upraveno");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> texts(list, R.id.comment_list_item_comment).contains("Upraveno"));
        // An edit replaces hana's own comment, so the count stays at 3.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void shownCommentCanBeTappedWhileTheListReloadsAfterSaving() throws Exception {
        login("hana", "hana123");
        View comments = selectTab(openAnime(1, "Hoshi no Kakera", "70%"), 2);
        ListView list = list(comments, R.id.id_of_anime_comment_list);
        // This row is captured before saving and belongs to the old list content. Tapping it while
        // the reload is running must not throw.
        View shown = rows(list).get(0);
        comments.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.commentText)).setText("Krásná hudba");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // the user taps a shown comment until the reloaded list arrives
        waitFor(() -> {
            shown.performClick();
            return list.getAdapter().getCount() == 3;
        });
    }

    @Test
    public void recycledCommentRowsShowTheirOwnRankMoreLabelAndExpansion() throws Exception {
        login("hana", "hana123");
        View comments = selectTab(openAnime(1, "Hoshi no Kakera", "70%"), 2);
        ListView list = list(comments, R.id.id_of_anime_comment_list);
        comments.findViewById(R.id.fab).performClick();
        // Thirty repeats make the text long enough to get the "more" label. Hana's comment has no
        // rank.
        String longText = "Hvězdy" + " a hudba".repeat(30);
        ((EditText) latestDialog().findViewById(R.id.commentText)).setText(longText);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // sakura's short ranked row is reused for hana's long unranked comment
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment_list_item_rank).getVisibility());
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.comment_list_item_rank).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment_list_item_comment_more).getVisibility());

        // expanded, scrolled away and back: still expanded, and the next tap collapses it
        row.performClick();
        row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(longText, text(row, R.id.comment_list_item_comment));
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment_list_item_comment_more).getVisibility());
    }

    @Test
    public void emptyCommentShowsItsDialogAndLoggedOutIsAskedToLogIn() throws Exception {
        // When logged out, the fab asks the user to log in.
        View comments = selectTab(openAnime(1, "Hoshi no Kakera", "70%"), 2);
        comments.findViewById(R.id.fab).performClick();
        assertEquals(string(R.string.not_logged_title), titleOf(latestDialog()));

        login("hana", "hana123");
        comments = selectTab(openAnime(1, "Hoshi no Kakera", "70%"), 2);
        comments.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.commentText)).setText("   ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.empty_comment_title), titleOf(latestDialog()));
    }

    @Test
    public void characterAndAuthorScreensListTheirComments() throws Exception {
        Intent intent = new Intent(context(), CharacterActivity.class);
        intent.putExtra("CHARACTER_ID", 1);
        intent.putExtra("CHARACTER_NAME", "Aoi Tsukishima");
        intent.putExtra("CHARACTER_RANK", "95%");
        // The character screen shows its comments on tab 2, and the author screen below on tab 1.
        // Both use the same comment list id.
        View comments = selectTab(Robolectric.buildActivity(CharacterActivity.class, intent).setup().get(), 2);
        assertEquals("[Aoi je nejlepší hrdinka sezóny.]",
                texts(list(comments, R.id.id_of_anime_comment_list), R.id.comment_list_item_comment).toString());

        intent = new Intent(context(), AuthorActivity.class);
        intent.putExtra("AUTHOR_ID", 4);
        intent.putExtra("AUTHOR_NAME", "Ishida Haruki");
        intent.putExtra("AUTHOR_RANK", "90%");
        comments = selectTab(Robolectric.buildActivity(AuthorActivity.class, intent).setup().get(), 1);
        assertEquals("[Režie jako vždy na jedničku.]",
                texts(list(comments, R.id.id_of_anime_comment_list), R.id.comment_list_item_comment).toString());
    }
}
