/*
 * Checks the character and author detail screens: their info tabs, rating and list-state dialogs,
 * sharing, statistics charts and tabs of related anime. Each test opens a screen with the extras a
 * list row passes, waits for tab 0 to load, then drives buttons and dialogs and polls with waitFor
 * until the server's answer shows. Several checks open the screen a second time, so a value that
 * was only drawn and never saved fails them. Chart contents are read from private fields of the
 * MPAndroidChart views through Robolectric's ReflectionHelpers.
 */
package com.galvevia;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CharacterAuthorTest extends AppTestBase {

    /** Opens a character as a character row does (CharacterAdapter), and waits for the info tab. */
    private CharacterActivity openCharacter(int id, String name, String rank) throws Exception {
        // The three extras mirror a character row; name and rank are shown as given, so the rank
        // string passed here appears in the header unchanged.
        Intent intent = new Intent(context(), CharacterActivity.class);
        intent.putExtra("CHARACTER_ID", id);
        intent.putExtra("CHARACTER_NAME", name);
        intent.putExtra("CHARACTER_RANK", rank);
        CharacterActivity activity = Robolectric.buildActivity(CharacterActivity.class, intent).setup().get();
        // Only tab 0 is awaited; tests of later tabs select and await them themselves.
        loadedTab(activity, 0);
        return activity;
    }

    /** Opens an author as an author row does (AuthorAdapter), and waits for the info tab. */
    private AuthorActivity openAuthor(int id, String name, String rank) throws Exception {
        // Same pattern as openCharacter, with the AUTHOR_ keys.
        Intent intent = new Intent(context(), AuthorActivity.class);
        intent.putExtra("AUTHOR_ID", id);
        intent.putExtra("AUTHOR_NAME", name);
        intent.putExtra("AUTHOR_RANK", rank);
        AuthorActivity activity = Robolectric.buildActivity(AuthorActivity.class, intent).setup().get();
        loadedTab(activity, 0);
        return activity;
    }

    /**
     * Logged-in view of a character: header from the extras, details from the server, the user's
     * rank as n/10, and the list state as the button's label in the green state colour.
     */
    @Test
    public void characterShowsDetailSeiyuuAndTheUsersRankAndState() throws Exception {
        login("sakura", "sakura123");
        CharacterActivity activity = openCharacter(1, "Aoi Tsukishima", "95%");

        assertEquals("Aoi Tsukishima", text(activity, R.id.anime_title));
        assertEquals("95%", text(activity, R.id.anime_rank));
        assertEquals("Aoi", text(activity, R.id.anime_info_name));
        assertEquals("člověk", text(activity, R.id.character_info_species));
        assertEquals("158", text(activity, R.id.character_info_height));
        assertEquals("10/10", button(activity, R.id.character_info_button_rank).getText().toString());
        Button list = button(activity, R.id.character_info_button_characterlist);
        assertEquals("Nejoblíbenější", list.getText().toString());
        assertEquals(color(R.color.greenState), list.getCurrentTextColor());
        // The seiyuu list is an included layout, so its ListView is looked up inside the include.
        View seiyuu = activity.findViewById(R.id.id_of_seiyuu_list);
        assertEquals("[Sato Mirai]", texts((ListView) seiyuu.findViewById(R.id.list), R.id.author_list_item_name).toString());
    }

    /**
     * Sets the dialog's SeekBar to 7; the dialog label follows the bar, and after saving both the
     * button and a reopened screen must read 7/10.
     */
    @Test
    public void ratingACharacterIsSavedAndShownAgain() throws Exception {
        login("hana", "hana123");
        CharacterActivity activity = openCharacter(1, "Aoi Tsukishima", "95%");
        button(activity, R.id.character_info_button_rank).performClick();
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(7);
        assertEquals("Hodnocení: 7/10", ((TextView) dialog.findViewById(R.id.rankValue)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Hodnocení uloženo".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7/10", button(activity, R.id.character_info_button_rank).getText().toString());

        // Reopened with a different rank extra, which changes only the header; the rank button
        // must still show the saved 7/10.
        CharacterActivity again = openCharacter(1, "Aoi Tsukishima", "93%");
        assertEquals("7/10", button(again, R.id.character_info_button_rank).getText().toString());
    }

    /**
     * Sets and then clears the characterlist state: with no state the dialog offers 4 choices, and
     * once a state is set it offers a fifth, the last, which removes it.
     */
    @Test
    public void characterlistStateSetsAndRemovesWithLabelAndColour() throws Exception {
        login("hana", "hana123");
        CharacterActivity activity = openCharacter(2, "Riku Hayase", "N/A");
        Button list = button(activity, R.id.character_info_button_characterlist);
        assertEquals("Do characterlistu", list.getText().toString());

        list.performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(4, dialog.getListView().getCount());
        // Index 3 is the last of the four states; its label must appear on the button in the red
        // state colour.
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Nesnáším".equals(list.getText().toString()));
        assertEquals(color(R.color.redState), list.getCurrentTextColor());
        assertEquals("Characterlist uložen", ShadowToast.getTextOfLatestToast());
        // A fresh screen must show the same label, so the state was saved.
        assertEquals("Nesnáším", button(openCharacter(2, "Riku Hayase", "N/A"), R.id.character_info_button_characterlist).getText().toString());

        list.performClick();
        dialog = latestDialog();
        assertEquals(5, dialog.getListView().getCount());
        // Index 4 is the extra removal item; the button returns to its default label and the
        // primary text colour.
        dialog.getListView().performItemClick(null, 4, 4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Do characterlistu".equals(list.getText().toString()));
        assertEquals(color(R.color.textColorPrimary), list.getCurrentTextColor());
        assertEquals("Postava odebrána z characterlistu", ShadowToast.getTextOfLatestToast());
        assertEquals("Do characterlistu", button(openCharacter(2, "Riku Hayase", "N/A"), R.id.character_info_button_characterlist).getText().toString());
    }

    /**
     * With a token the server rejects, the change must bring up the saving-error dialog and leave
     * the button at its default label.
     */
    @Test
    public void refusedListChangeShowsTheSavingErrorAndKeepsTheButton() throws Exception {
        login("hana", "hana123");
        // A session the server no longer knows: it refuses the change.
        prefs().edit().putString("token", "expired").commit();
        CharacterActivity activity = openCharacter(2, "Riku Hayase", "N/A");
        Button list = button(activity, R.id.character_info_button_characterlist);
        list.performClick();
        // Confirms the list dialog without tapping any item.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The closed choice dialog can still be the latest dialog for a while, so the wait also
        // needs a showing dialog with the saving-error title.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && context().getString(R.string.saving_error_title).equals(titleOf(latestDialog())));
        assertEquals("Do characterlistu", list.getText().toString());
    }

    /**
     * Without login the info still loads, but the rank and list buttons are both disabled.
     */
    @Test
    public void loggedOutUserCannotRankOrListACharacter() throws Exception {
        CharacterActivity activity = openCharacter(1, "Aoi Tsukishima", "95%");
        assertEquals("Aoi", text(activity, R.id.anime_info_name));
        assertFalse(button(activity, R.id.character_info_button_rank).isEnabled());
        assertFalse(button(activity, R.id.character_info_button_characterlist).isEnabled());
    }

    /**
     * Sharing goes through a chooser that wraps an ACTION_SEND intent; its text is a prefix and
     * the name, then a link built from character id 4.
     */
    @Test
    public void shareCharacterSendsNameAndLink() throws Exception {
        CharacterActivity activity = openCharacter(4, "Rin Amamiya", "N/A");
        button(activity, R.id.character_info_button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Postava: Rin Amamiya\nhttp://apostavy.anime-db.example/postavy.php?postava=4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Without login, the statistics tab must show the count for each list state, a two-slice pie
     * and 11 rank bars.
     */
    @Test
    public void characterStatisticsFillCountsPieAndRankBars() throws Exception {
        CharacterActivity activity = openCharacter(1, "Aoi Tsukishima", "95%");
        selectTab(activity, 1);
        View tab = tab(activity, 1);
        // Besides the loading view, the tab must have been laid out, with a width above 0, before
        // its charts are read.
        waitFor(() -> tab.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE && tab.getWidth() > 0);
        assertEquals("2", text(activity, R.id.character_nejoblibenejsi));
        assertEquals("0", text(activity, R.id.character_libisemi));
        assertEquals("0", text(activity, R.id.character_nesnasim));
        // Aoi is listed by sakura and kenji: one man and one woman, half of the pie each.
        PieChart pie = activity.findViewById(R.id.chart);
        List<Float> slices = new ArrayList<>();
        // The chart keeps its data in the private field data; each slice value is a count, 1.0 for
        // each of the two slices here.
        for (PieEntry e : ReflectionHelpers.<PieData>getField(pie, "data").getDataSet().getEntries()) slices.add(e.getValue());
        assertEquals("[1.0, 1.0]", slices.toString());
        assertEquals("50/50", ReflectionHelpers.getField(pie, "centerText").toString());
        // Ranked 10 by sakura and 9 by kenji: of the 11 bars (x = rank) only the last two have height.
        BarData bars = ReflectionHelpers.getField(activity.findViewById(R.id.rank_graph), "data");
        List<BarEntry> entries = bars.getDataSets().get(0).getEntries();
        // 11 bars cover ranks 0 to 10, each with x equal to its rank.
        assertEquals(11, entries.size());
        for (int i = 0; i < 11; i++) {
            assertEquals(i, entries.get(i).getX(), 0f);
            // With ranks 10 and 9, i >= 9 gives height 1 for bars 9 and 10, and bars 0 to 8 stay
            // at 0.
            assertEquals("bar " + i, i >= 9 ? 1f : 0f, entries.get(i).getY(), 0f);
        }
    }

    /**
     * Each related anime row carries the character's role in that anime under added_info, in the
     * same order as the names.
     */
    @Test
    public void characterRelatedAnimeShowRoleLabels() throws Exception {
        CharacterActivity activity = openCharacter(2, "Riku Hayase", "N/A");
        selectTab(activity, 3);
        View related = activity.findViewById(R.id.id_of_related_anime_list);
        ListView list = (ListView) related.findViewById(R.id.list);
        // An adapter being set marks the related list as loaded; reading earlier would find no
        // rows.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("[Hoshi no Kakera, Hoshi no Kakera: Gekijouban]", texts(list, R.id.anime_list_item_name).toString());
        assertEquals("[Hlavní postava, Ostatní]", texts(list, R.id.anime_list_item_added_info).toString());
        assertEquals(View.GONE, related.findViewById(R.id.empty_list).getVisibility());
    }

    /**
     * A person and a studio share one screen: a person shows sex and hides the studio field, a
     * studio does the reverse and changes the birth row's left label.
     */
    @Test
    public void authorShowsPersonWithCharactersAndStudio() throws Exception {
        AuthorActivity person = openAuthor(2, "Sato Mirai", "N/A");
        assertEquals("Sato Mirai", text(person, R.id.author_title));
        assertEquals("Mirai", text(person, R.id.author_info_name));
        assertEquals("žena", text(person, R.id.author_info_sex));
        assertEquals(View.GONE, person.findViewById(R.id.author_info_studio).getVisibility());
        ListView chars = (ListView) person.findViewById(R.id.id_of_seiyuu_list).findViewById(R.id.list);
        // Characters voiced by this person, in the order the list shows them.
        assertEquals("[Aoi Tsukishima, Rin Amamiya, Mei]", texts(chars, R.id.character_list_item_name).toString());

        AuthorActivity studio = openAuthor(1, "Studio Kumo", "N/A");
        assertEquals(View.VISIBLE, studio.findViewById(R.id.author_info_studio).getVisibility());
        assertEquals(View.GONE, studio.findViewById(R.id.author_info_sex).getVisibility());
        assertEquals("Založeno:", text(studio, R.id.author_info_birth_left));
        assertEquals("1998", text(studio, R.id.author_info_birth));
    }

    /**
     * Logged in, the rank button is enabled; saving 6 must update the button and a reopened
     * screen, even one opened with a different rank extra.
     */
    @Test
    public void ratingAnAuthorIsSavedAndShownAgain() throws Exception {
        login("sakura", "sakura123");
        AuthorActivity activity = openAuthor(4, "Ishida Haruki", "90%");
        Button rank = button(activity, R.id.author_info_button_rank);
        assertTrue(rank.isEnabled());
        rank.performClick();
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(6);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The label changes only after the save has answered, so it is the condition to wait on
        // before checking the toast.
        waitFor(() -> "6/10".equals(rank.getText().toString()));
        assertEquals("Hodnocení uloženo", ShadowToast.getTextOfLatestToast());
        assertEquals("6/10", button(openAuthor(4, "Ishida Haruki", "75%"), R.id.author_info_button_rank).getText().toString());
    }

    @Test
    public void shareAuthorSendsNameAndLink() throws Exception {
        AuthorActivity activity = openAuthor(3, "Kato Ren", "N/A");
        button(activity, R.id.author_info_button_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the shared text is checked here; its link is built from author id 3.
        assertEquals("Autor: Kato Ren\nhttp://catalog.example/tvurci.php?tvurce=3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The works tab sorts an author's anime by role into included lists; a role with no anime
     * hides both its heading and list, while the tab's empty text stays hidden because other roles
     * have rows.
     */
    @Test
    public void authorWorksAreSortedIntoRoleSections() throws Exception {
        AuthorActivity activity = openAuthor(4, "Ishida Haruki", "90%");
        selectTab(activity, 2);
        View direct = activity.findViewById(R.id.id_of_author_direct);
        // Only the first section is awaited; the test expects the other sections to be filled by
        // then and reads them without waiting.
        waitFor(() -> ((ListView) direct.findViewById(R.id.list)).getAdapter() != null);
        assertEquals("[Hoshi no Kakera, Tetsu no Kyojin]", texts((ListView) direct.findViewById(R.id.list), R.id.anime_list_item_name).toString());
        View script = activity.findViewById(R.id.id_of_author_script);
        assertEquals("[Hoshi no Kakera]", texts((ListView) script.findViewById(R.id.list), R.id.anime_list_item_name).toString());
        View original = activity.findViewById(R.id.id_of_author_original);
        assertEquals("[Hoshi no Kakera: Gekijouban]", texts((ListView) original.findViewById(R.id.list), R.id.anime_list_item_name).toString());
        View studio = activity.findViewById(R.id.id_of_author_studio);
        assertEquals(View.GONE, studio.findViewById(R.id.list_name).getVisibility());
        assertEquals(View.GONE, studio.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, direct.findViewById(R.id.list_name).getVisibility());
        assertEquals(View.GONE, tab(activity, 2).findViewById(R.id.empty_list).getVisibility());
    }
}
