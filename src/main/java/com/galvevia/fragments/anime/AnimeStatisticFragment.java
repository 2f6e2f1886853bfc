/*
 * Shows viewing statistics for one anime, whose id the hosting AnimeActivity supplies when the
 * view is built. onCreateView configures a bar chart and a pie chart and looks up five count
 * labels. Nothing is fetched until the fragment first becomes visible, when setUserVisibleHint
 * starts AnimeStatisticTask. The task posts the id to the server URL in the background and reads
 * five status counts, eleven rank counts and two gender counts from the JSON reply. On the UI
 * thread it then fills the labels, builds the pie from the gender counts and the bars from the
 * rank counts, and hides the loading layout; onDestroy cancels a task still running.
 */
package com.galvevia.fragments.anime;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.galvevia.AnimeActivity;
import com.galvevia.JsonParser;
import com.galvevia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AnimeStatisticFragment extends Fragment {

    /**
     * Pie chart of the two gender counts; set is rebuilt on every successful load.
     */
    PieChart chart;
    PieDataSet set;
    /**
     * Colour resource ids, not colour values: PieDataSet.setColors(int[], Context) resolves them.
     * The order matches the slice order in onPostExecute, man then woman, so slice i takes
     * colors1[i].
     */
    int[] colors1 = {
            R.color.manGraph,
            R.color.womanGraph
    };

    /**
     * Single colour for the placeholder slice drawn when both gender counts are zero.
     */
    int[] colors2 = {
            R.color.textColorPrimary
    };

    /**
     * Anime id read from AnimeActivity in onCreateView and sent as the aid parameter; it stays 0
     * until onCreateView has run.
     */
    private int aid;

    private View myFragmentView;
    /**
     * Set in setUserVisibleHint, cleared in onPostExecute and checked in onDestroy.
     */
    private AnimeStatisticTask statisticTask;
    private boolean isFragmentVisible = false;
    private LinearLayout loading;

    private BarChart rankChart;
    /**
     * Bar entries and pie slices are created once in onCreate and appended to in onPostExecute.
     */
    private ArrayList<BarEntry> entries;
    private List<PieEntry> pieEntries;

    /**
     * Labels for the five status counts, filled in the same order as the z, r, c, p and d keys are
     * read.
     */
    private TextView zTv, rTv, cTv, pTv, dTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entries = new ArrayList<>();
        pieEntries = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final AnimeActivity activity = (AnimeActivity) getActivity();
        aid = activity.getDataInFragmentAnimeID();

        myFragmentView = inflater.inflate(R.layout.fragment_anime_statistics, container, false);

        rankChart = (BarChart) myFragmentView.findViewById(R.id.rank_graph);

        // The rank chart is display-only: touch is off, and neither y axis, the legend nor the
        // grid is drawn, so only the bars, their value labels and the x-axis labels show.
        rankChart.setDrawBarShadow(false);
        rankChart.setDrawBorders(false);
        rankChart.setTouchEnabled(false);

        Legend legend = rankChart.getLegend();
        legend.setEnabled(false);

        rankChart.getAxisLeft().setEnabled(false);
        rankChart.getAxisRight().setEnabled(false);

        rankChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        rankChart.getXAxis().setDrawLabels(true);
        rankChart.getXAxis().setDrawGridLines(false);
        // Granularity 1 keeps x labels on whole numbers, one per bar at positions 0 to 10.
        rankChart.getXAxis().setGranularityEnabled(true);
        rankChart.getXAxis().setGranularity(1f);

        XAxis xAxis = rankChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(10);

        rankChart.setDrawGridBackground(false);

        rankChart.getAxisLeft().setTextColor(getResources().getColor(R.color.textColorPrimary)); // left y-axis
        rankChart.getXAxis().setTextColor(getResources().getColor(R.color.textColorPrimary));
        rankChart.getLegend().setTextColor(getResources().getColor(R.color.textColorPrimary));

        rankChart.setDescription(null);
        rankChart.animateY(2000);

        chart = (PieChart) myFragmentView.findViewById(R.id.chart);
        chart.animateXY(2000, 2000);
        Legend legend2 = chart.getLegend();
        legend2.setEnabled(false);
        // The pie's description is emptied and shrunk to zero size so no caption is drawn; the
        // centre text carries the summary instead.
        Description description = chart.getDescription();
        description.setText("");
        description.setTextSize(0);
        chart.setDescription(description);

        chart.setBackgroundColor(getResources().getColor(R.color.titleInfoBackgroud));
        chart.setCenterTextSize(21);
        chart.setCenterTextColor(getResources().getColor(R.color.textColorPrimary));
        chart.setHoleColor(getResources().getColor(R.color.titleInfoBackgroud));
        // A hole radius of 65 percent leaves a ring around the centre text, and the hole uses the
        // background colour so the centre blends with the chart.
        chart.setHoleRadius(65f);

        zTv = (TextView) myFragmentView.findViewById(R.id.anime_zhlednuto);
        rTv = (TextView) myFragmentView.findViewById(R.id.anime_rozkoukano);
        cTv = (TextView) myFragmentView.findViewById(R.id.anime_chci_videt);
        pTv = (TextView) myFragmentView.findViewById(R.id.anime_pozastaveno);
        dTv = (TextView) myFragmentView.findViewById(R.id.anime_zahozeno);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Starts the load only on the first transition to visible. A call with false leaves the
        // flag false and starts nothing. The first call with true starts the task and latches the
        // flag to true, after which every later call, true or false, does nothing here.
        if (!isFragmentVisible && isVisibleToUser) {
            statisticTask = new AnimeStatisticTask(getActivity());
            statisticTask.execute((Void) null);
        }

        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task still in RUNNING state is cancelled; AsyncTask does not call onPostExecute
        // for a cancelled task, so the views are not touched afterwards.
        if (statisticTask != null && statisticTask.getStatus() == AsyncTask.Status.RUNNING)
            statisticTask.cancel(true);
    }

    /**
     * Formats chart value labels as whole numbers with thousands grouping, using the default
     * locale's separator; for example 12345.6 becomes 12,346 in an English locale.
     */
    public class MyValueFormatter implements IValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }

    /**
     * Fetches the statistics off the UI thread into its own fields; onPostExecute reads those
     * fields only when doInBackground returned true.
     */
    public class AnimeStatisticTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private int watchedCount;
        private int watchingCount;
        private int pausedCount;
        private int droppedCount;
        private int wantToWatchCount;
        private int man, woman;
        /**
         * Eleven rank buckets filled from JSON keys 0 through 10; index i becomes the bar at x =
         * i.
         */
        private int[] rankArr = new int[11];

        public AnimeStatisticTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {

                HashMap<String, String> params = new HashMap<>();
                params.put("action", "getAnimeStatistic");
                params.put("aid", String.valueOf(aid));
                // A null reply ends the task with false. Each key below is read with getInt, so a
                // missing or non-numeric key throws, is logged and also yields false. On false
                // onPostExecute changes nothing, so the labels stay empty and the loading layout
                // stays shown.
                JSONObject jsonObj = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), params);
                if (jsonObj == null)
                    return false;

                watchedCount = jsonObj.getInt("z");
                watchingCount = jsonObj.getInt("r");
                wantToWatchCount = jsonObj.getInt("c");
                pausedCount = jsonObj.getInt("p");
                droppedCount = jsonObj.getInt("d");

                rankArr[0] = jsonObj.getInt("0");
                rankArr[1] = jsonObj.getInt("1");
                rankArr[2] = jsonObj.getInt("2");
                rankArr[3] = jsonObj.getInt("3");
                rankArr[4] = jsonObj.getInt("4");
                rankArr[5] = jsonObj.getInt("5");
                rankArr[6] = jsonObj.getInt("6");
                rankArr[7] = jsonObj.getInt("7");
                rankArr[8] = jsonObj.getInt("8");
                rankArr[9] = jsonObj.getInt("9");
                rankArr[10] = jsonObj.getInt("10");

                man = jsonObj.getInt("muz");
                woman = jsonObj.getInt("zena");

            } catch (Exception e) {
                Log.d("Exception get character", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clears the reference so onDestroy has nothing to cancel once the task has finished.
            statisticTask = null;
            if (success) {

                zTv.setText("" + watchedCount);
                rTv.setText("" + watchingCount);
                cTv.setText("" + wantToWatchCount);
                pTv.setText("" + pausedCount);
                dTv.setText("" + droppedCount);

                String text;

                // With no gender data, a single full slice in colors2 is drawn with its value
                // hidden and centre text 0, so the ring is still shown.
                if (man + woman == 0) {
                    pieEntries.add(new PieEntry(100f));
                    text = "0";
                    chart.setCenterText(text);

                    set = new PieDataSet(pieEntries, "");
                    set.setColors(colors2, getContext()); //Pie Chart Color
                    set.setDrawValues(false);

                } else {
                    // The centre text picks one of three labels. Equal counts give 50/50. Because
                    // equality is handled first, the woman >= man branch is taken only when woman
                    // is larger, for example man 3 and woman 5. Otherwise man is larger, for
                    // example man 5 and woman 3.
                    if (man == woman)
                        text = "50/50";
                    else if (woman >= man)
                        text = "ženy";
                    else
                        text = "muži";

                    // Slices are added man then woman to line up with colors1.
                    pieEntries.add(new PieEntry(man));
                    pieEntries.add(new PieEntry(woman));

                    chart.setCenterText(text);

                    set = new PieDataSet(pieEntries, "");
                    set.setColors(new int[]{getResources().getColor(R.color.textColorPrimary)});
                    set.setColors(colors1, getContext()); //Pie Chart Color
                    set.setValueTextColor(getResources().getColor(R.color.toolbarTextColor));
                }
                set.setValueFormatter(new MyValueFormatter());

                PieData data = new PieData(set);
                chart.setData(data);
                chart.invalidate();

                // One bar per rank bucket, at x from 0 to 10, with height equal to the count from
                // the reply.
                for (int i = 0; i < rankArr.length; i++) {
                    entries.add(new BarEntry(i, rankArr[i]));
                }

                BarDataSet dataset = new BarDataSet(entries, "");

                dataset.setColor(getResources().getColor(R.color.colorPrimary));
                dataset.setValueTextColor(getResources().getColor(R.color.textColorPrimary));
                dataset.setValueFormatter(new MyValueFormatter());

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataset);

                BarData barData = new BarData(dataSets);
                rankChart.setData(barData);
                rankChart.invalidate();

                // The loading layout is hidden only on success.
                loading.setVisibility(View.GONE);
            }
        }
    }
}
