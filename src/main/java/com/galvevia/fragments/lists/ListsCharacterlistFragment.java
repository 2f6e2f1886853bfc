/*
 * Shows a paged list of characters fetched from the server, with a floating button that opens a
 * six-option filter dialog. onCreateView reads uid and token from SharedPreferences, loads the
 * stored filter and starts the first CharacterlistTask. The list's scroll listener starts further
 * tasks when the end of the list is reached. Each task sends the current row count as offset and
 * the filter as a colon-joined string, then appends its result to characterArray, which the single
 * CharacterAdapter shows. flagLoading, count and countBefore are shared between the listener and
 * the task so scrolling never starts a second page while one loads, and paging stops once a page
 * brings nothing.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.JsonParser;
import com.galvevia.ListsActivity;
import com.galvevia.R;
import com.galvevia.lists.CharacterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Obsahuje listview seznamu postav s přizpůsobeným Adapterem. Fragment stahuje postavy pomocí CharacterlistTask.
 */

public class ListsCharacterlistFragment extends Fragment {

	private int uid;
	private String token;

	private View myFragmentView;

	/**
	 * One value per filter option, in the order of the dialog items; filterDialog shows the value
	 * 1 as checked and any other value as unchecked.
	 */
	private int[] filter = new int[6];

	private View includedLayout;
	private ListView lv;
	private CharacterlistTask characterlistTask;
	private LinearLayout loading;
	private LinearLayout dynmicLoading;

	/**
	 * Every row loaded so far across pages. The adapter is built on this same list, so it must be
	 * changed in place and then followed by notifyDataSetChanged.
	 */
	private List<com.galvevia.lists.Character> characterArray;
	private CharacterAdapter ad;

	/**
	 * count is the row total after the last finished task and countBefore is the total before it.
	 * When they are equal, the last page added nothing and the scroll listener stops asking for
	 * more.
	 */
	private int count;
	private int countBefore;

	/**
	 * True from the moment the scroll listener starts a task until onPostExecute ends, so repeated
	 * onScroll calls at the list end start only one task.
	 */
	private boolean flagLoading;
	//tlaèítko, které vyvolá filtrovací dialog
	private FloatingActionButton fab;

	//filtrovací dialog a jeho mezivýsledky
	private AlertDialog dialog;
	/**
	 * Working copies for the dialog: itemsSelect is the checked state shown and filterTemp holds
	 * the edited values, so Cancel leaves filter untouched.
	 */
	private boolean[] itemsSelect;
	private int[] filterTemp;

	public ListsCharacterlistFragment() {
	}

	/**
	 * Prepares the empty row list and the paging counters before any task can run; ad being null
	 * makes the first finished task build the adapter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		characterArray = new ArrayList<com.galvevia.lists.Character>();
		count = 0;
		countBefore = 0;
		flagLoading = false;
		ad = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListsActivity activity = (ListsActivity) getActivity();
		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences(
						getActivity().getResources().getString(
								R.string.package_name),
						Context.MODE_PRIVATE);
		// A missing uid reads as 0 and a missing token as an empty string; both are sent as they
		// are.
		this.uid = sharedPref.getInt(
				getActivity().getResources().getString(R.string.uid), 0);
		this.token = sharedPref.getString(getActivity().getResources()
				.getString(R.string.token), "");

		myFragmentView = inflater.inflate(R.layout.fragment_lists, container,
				false);

		includedLayout = (View) myFragmentView.findViewById(R.id.id_of_list);
		TextView list_name = (TextView) includedLayout
				.findViewById(R.id.list_name);
		list_name.setVisibility(View.GONE);
		//najít všechny view
		loading = (LinearLayout) myFragmentView
				.findViewById(R.id.loading_progress_layout);
		dynmicLoading = (LinearLayout) myFragmentView
				.findViewById(R.id.dynamic_loading);
		lv = (ListView) includedLayout.findViewById(R.id.list);
		//při scrollování na konec seznamu spustí asynctask
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				//pokud je seznam na konci, asynctask neběží a přibyly položky
				if ((firstVisibleItem + visibleItemCount) == (totalItemCount)
						&& totalItemCount != 0) {

					if (flagLoading == false
							&& countBefore != count) {
						// Set before the task starts, because onScroll keeps firing while the user
						// stays at the end and would otherwise start more tasks.
						flagLoading = true;
						dynmicLoading.setVisibility(View.VISIBLE);
						// spustit characterlist task
						characterlistTask = new CharacterlistTask(
								getActivity());
						characterlistTask.execute((Void) null);
					}
				}
			}
		});
		//najít tlaèítko a nastavit mu OnClickListener
		fab = (FloatingActionButton) myFragmentView.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				filterDialog();
			}
		});
		// The filter must be loaded before the first task starts, since doInBackground reads it
		// through filterToString.
		loadFilter();
		//spustit asynctask
		characterlistTask = new CharacterlistTask(getActivity());
		characterlistTask.execute((Void) null);

		return myFragmentView;
	}

	/**
	 * Implementuje vnitøní asynctask pro stahování
	 */
	private class CharacterlistTask extends
			AsyncTask<Void, Void, Boolean> {
		private Context context;
		private JsonParser jsonParser;
		private List<com.galvevia.lists.Character> characterArrayLocal;

		public CharacterlistTask(Context context) {
			this.context = context;
			jsonParser = new JsonParser(context);
			characterArrayLocal = new ArrayList<com.galvevia.lists.Character>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				//zavolat HTTP funkci - pøi chybì vrátí false
				//jinak vrátí true
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("action", "getCharacterlist");
				param.put(context.getResources().getString(R.string.uid),
						String.valueOf(uid));
				param.put(context.getResources().getString(R.string.token),
						token);
				// The number of rows held now is sent as the offset. After 20 rows, the next
				// request asks from 20; after a removal, from 19. The filter change empties them.
				param.put("count", String.valueOf(characterArray.size()));
				param.put("filter", filterToString());
				// The result goes into the task's own list, not into characterArray, so the
				// background thread never changes the list the adapter shows.
				characterArrayLocal = jsonParser
						.getCharacterList(getResources().getString(R.string.url),
								param, true);

			} catch (Exception e) {
				Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
				return false;
			}
			// An empty result counts as failure, the same as an exception.
			return (characterArrayLocal.size() > 0) ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// countBefore is taken before the append. For example, with 20 rows held, a page of 20
			// gives countBefore 20 and count 40, so scrolling may ask again; a later page of 0
			// gives 40 and 40 and stops it.
			countBefore = characterArray.size();
			if (success) {
				characterArray.addAll(characterArrayLocal);
			}
			count = characterArray.size();
			characterlistTask = null;

			//nastavit adapter
			lv.setVisibility(View.VISIBLE);
			// Hidden first, and shown again below only when nothing at all is loaded.
			includedLayout.findViewById(R.id.empty_list).setVisibility(View.GONE);
			if (ad == null) {
				ad = new CharacterAdapter(context,
						R.layout.character_list_item, characterArray,
						true);
				lv.setAdapter(ad);
			} else {
				ad.notifyDataSetChanged();
			}
			//progressbar se ztratí, asynctask proběhl
			loading.setVisibility(View.GONE);
			fab.setVisibility(View.VISIBLE);
			dynmicLoading.setVisibility(View.GONE);
			//načítání skončilo
			flagLoading = false;

			//prázdný list, pokud false a není žádná postava
			if (success == false) {
				// A failed later page keeps the rows already shown; only when there are no rows
				// does the empty text replace the list.
				if (count == 0) {
					lv.setVisibility(View.GONE);
					TextView emptyList = (TextView) includedLayout
							.findViewById(R.id.empty_list);
					emptyList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Vrátí filtr jako řetězec hodnot oddělených dvojtečkou
	 * 
	 * @return String filtru
	 */
	private String filterToString() {
		String temp = "";
		// Joins the six values in order; with every option on, the result is "1:1:1:1:1:1".
		for (int i = 0; i < filter.length; i++) {
			if (i == 0) {
				temp += filter[i];
			} else {
				temp += ":" + filter[i];
			}

		}
		return temp;
	}

	/**
	 * naèíst filtr z SharedPreferences
	 */
	private void loadFilter() {
		// naèíst filtr z SharedPreferences
		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences(
						getActivity().getResources().getString(
								R.string.package_name),
						Context.MODE_PRIVATE);
		// Every option defaults to 1, so the first run asks with all options on.
		filter[0] = sharedPref.getInt("fclNejoblibenejsi", 1);
		filter[1] = sharedPref.getInt("fclLibisemi", 1);
		filter[2] = sharedPref.getInt("fclNelibisemi", 1);
		filter[3] = sharedPref.getInt("fclNesnasim", 1);
		filter[4] = sharedPref.getInt("fclMuz", 1);
		filter[5] = sharedPref.getInt("fclZena", 1);
	}

	/**
	 * Uloží filtr do SharedPreferences
	 */
	private void saveFilter() {
		// Uloží filtr do SharedPreferences
		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences(
						getResources().getString(R.string.package_name),
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("fclNejoblibenejsi", filter[0]);
		editor.putInt("fclLibisemi", filter[1]);
		editor.putInt("fclNelibisemi", filter[2]);
		editor.putInt("fclNesnasim", filter[3]);
		editor.putInt("fclMuz", filter[4]);
		editor.putInt("fclZena", filter[5]);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * dialog pro nastavení filtru
	 */
	private void filterDialog() {
		CharSequence[] items = new CharSequence[]{"Nejoblíbenější",
				"Líbí se mi", "Nelíbí se mi", "Nesnáším", "Muži",
				"Ženy"};
		//nastavit filterTemp na velikost filter a zkopírovat obsah
		filterTemp = null;
		// A copy, so toggling boxes changes only filterTemp until OK is pressed.
		filterTemp = filter.clone();
		itemsSelect = null;
		itemsSelect = new boolean[6];
		for (int i = 0; i < filter.length; i++) {
			// Only the value 1 shows as checked.
			if (filter[i] == 1) {
				itemsSelect[i] = true;
			} else {
				itemsSelect[i] = false;
			}

		}
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle("Filtr")
				.setMultiChoiceItems(items, itemsSelect,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int indexSelected,
									boolean isChecked) {
								if (isChecked) {
									filterTemp[indexSelected] = 1;
								} else {
									filterTemp[indexSelected] = 0;
								}
								Log.w("click", indexSelected + " "
										+ filterTemp[indexSelected]);
								Log.w(filterToString(), filterToString());

							}
						})
				.setPositiveButton(
						getActivity().getResources().getString(
								R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								//pøevzít dat z filterTemp a uložit filtr
								filter = null;
								// filter now refers to the same array as filterTemp; the next
								// dialog clones it again before editing.
								filter = filterTemp;
								saveFilter();
								// The counter is reset and the rows are cleared before the new
								// task reads characterArray.size(), so the request starts at
								// offset 0.
								count = 0;
								characterArray.clear();
								lv.setVisibility(View.GONE);
								loading.setVisibility(View.VISIBLE);
								fab.setVisibility(View.GONE);
								// A page still loading for the old filter is cancelled, so onCancelled
								// runs instead of onPostExecute and its rows never reach the new list.
								if (characterlistTask != null) characterlistTask.cancel(true);
								// spustit asynctask
								characterlistTask = new CharacterlistTask(
										getActivity());
								characterlistTask.execute((Void) null);

							}
						})
				.setNegativeButton(
						getActivity().getResources().getString(
								R.string.not_continue),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						}).create();
		// The dialog's buttons exist only once it is shown, so their colour is set in the show
		// listener.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextColor(
								getResources()
										.getColor(
												R.color.alertDialogButton));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextColor(
								getResources()
										.getColor(
												R.color.alertDialogButton));
			}
		});
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only a running task is cancelled; a finished task has already set the field to null in
		// onPostExecute.
		if (characterlistTask != null
				&& characterlistTask.getStatus() == AsyncTask.Status.RUNNING) {
			characterlistTask.cancel(true);
		}
	}

}
