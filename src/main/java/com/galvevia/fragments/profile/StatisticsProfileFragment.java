/*
 * Shows one user's profile statistics as a pie chart, five counters, an HTML summary text and a
 * line chart of per-day counts. onCreateView takes the user id and a shared loading view from the
 * hosting ProfileActivity, inflates and styles both charts, then starts StatisticTask. The task
 * posts a "getStatistic" request off the UI thread. Its onPostExecute then fills the text views
 * and both charts, and hides the loading view. The entry lists are created once in onCreate and
 * are only appended to from onPostExecute. onDestroy cancels the task if it is still running.
 */
package com.galvevia.fragments.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.galvevia.JsonParser;
import com.galvevia.ProfileActivity;
import com.galvevia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StatisticsProfileFragment extends Fragment {

    /**
     * Receives the "zhlednutoText" value from the response, rendered as HTML.
     */
    private TextView watchedTextTv;
    private TextView zTv;
    private TextView rTv;
    private TextView cTv;
    private TextView pTv;
    private TextView dTv;
    /**
     * Owned by the activity rather than inflated here; it is hidden only after a successful load.
     */
    private LinearLayout loading;

    PieChart chart;
    private StatisticTask statisticTask;
    private int uid;
    /**
     * X-axis labels split from the comma-separated "dny" value; the axis formatter indexes into
     * this array.
     */
    private String[] days;
    /**
     * Per-day counts split from "pocet"; each element must parse as an int, and its index becomes
     * the entry's x value.
     */
    private String[] countEpisodeDays;


    /**
     * Pie slices: either one placeholder slice or exactly two slices, depending on the loaded
     * totals.
     */
    List<PieEntry> entries;
    List<Entry> entriesLine;
    PieDataSet set;
    /**
     * Color resource ids, not color ints; setColors(int[], Context) resolves them, one per slice
     * of the two-slice chart.
     */
    int colors1[] = {
            R.color.colorPrimary,
            R.color.chartDarkOrange
    };
    /**
     * Single color for the placeholder slice that is shown when every total is zero.
     */
    int colors2[] = {
            R.color.textColorPrimary
    };
    LineChart chartLine;
    private View myFragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // configure x and y value
        entries = new ArrayList<>();
        entriesLine = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast requires the host activity to be a ProfileActivity; any other host throws
        // ClassCastException here.
        ProfileActivity activity = (ProfileActivity) getActivity();
        this.uid = activity.getDataInFragmentUID();

        loading = activity.getLoading();

        myFragmentView = inflater.inflate(R.layout.fragment_profile_statistics, container, false);

        this.watchedTextTv = (TextView) myFragmentView.findViewById(R.id.watched_full_text);
        this.zTv = (TextView) myFragmentView.findViewById(R.id.profile_zhlednuto);
        this.rTv = (TextView) myFragmentView.findViewById(R.id.profile_rozkoukano);
        this.cTv = (TextView) myFragmentView.findViewById(R.id.profile_chci_videt);
        this.pTv = (TextView) myFragmentView.findViewById(R.id.profile_pozastaveno);
        this.dTv = (TextView) myFragmentView.findViewById(R.id.profile_zahozeno);


        // configure chart
        chart = (PieChart) myFragmentView.findViewById(R.id.chart);

        // animace koloce grafu
        chart.animateXY(2000, 2000);
        // remove legend
        chart.getLegend().setEnabled(false);

        // remove description
        Description d = chart.getDescription();
        // An empty text with zero size keeps the chart library from drawing a description label.
        d.setText("");
        d.setTextSize(0f);
        chart.setDescription(d);


        // color of background
        chart.setBackgroundColor(getResources().getColor(R.color.titleInfoBackgroud));
        // nastavi velikost textu Uprostred
        chart.setCenterTextSize(21);
        // nastavi barvu pisma Uprostred
        chart.setCenterTextColor(getResources().getColor(R.color.textColorPrimary));
        // barva bublina
        chart.setHoleColor(getResources().getColor(R.color.titleInfoBackgroud));
        // velikost bubliny
        chart.setHoleRadius(65f);

        // bottom chart ====================================================================
        String[] days = {"14.01", "13.01", "12.01", "11.01", "10.01", "09.01", "08.01"};
        // The line chart is display-only: touch is disabled, and the grid, legend, description and
        // right axis are turned off below.
        this.chartLine = (LineChart) myFragmentView.findViewById(R.id.chart_epizode_watched);
        this.chartLine.setTouchEnabled(false);
        this.chartLine.setDrawGridBackground(false);
        this.chartLine.getXAxis().setDrawGridLines(false);
        chartLine.setDescription(null);
        chartLine.getLegend().setEnabled(false);

        YAxis rightAxis = chartLine.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(false);

        XAxis xAxis = chartLine.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.textColorPrimary));
        // Granularity 1 keeps x labels on whole indices, so the formatter set in onPostExecute
        // always receives index-like values.
        xAxis.setGranularity(1f);


        // Left initiation ---- - -- - - - - -- -
        YAxis leftAxis = chartLine.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        // Counts are never negative, so the y axis starts at zero even when all values are equal.
        leftAxis.setAxisMinimum(0f);

        leftAxis.setGranularity(1f);

        leftAxis.setValueFormatter(new MyYAxisValueFormatter());
        leftAxis.setTextColor(getResources().getColor(R.color.textColorPrimary));
        leftAxis.setDrawZeroLine(true);


        chartLine.invalidate();

        // Started only after every view field is bound, because onPostExecute writes to all of
        // them.
        this.statisticTask = new StatisticTask(getActivity(), uid);
        this.statisticTask.execute((Void) null);

        return myFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // check if you actually run the thread
        //then check the thread is running
        if ((this.statisticTask != null) && (this.statisticTask.getStatus() == AsyncTask.Status.RUNNING))
            // if it's running, cancel it
            this.statisticTask.cancel(true);
    }

    /**
     * Fetches the statistics over HTTP in the background and applies them to the enclosing
     * fragment's views on the UI thread.
     */
    public class StatisticTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private int uid;
        private int z;
        private int r;
        private int c;
        private int p;
        private int d;
        private String watchedText;
        private String daysStr;
        private String countStr;

        public StatisticTask(Context context, int uid) {
            this.context = context;
            this.jsonParser = new JsonParser(this.context);
            this.uid = uid;
        }

        /**
         * Posts the action and the user id to the URL from resources. A null response, or any
         * exception such as a missing key or a non-integer value, yields false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getStatistic");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(this.uid));

                JSONObject json = this.jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param);

                if (json == null)
                    return false;

                // getInt throws when a key is absent or not numeric; the catch below turns that
                // into a failed load.
                this.z = json.getInt("z");
                this.r = json.getInt("r");
                this.c = json.getInt("c");
                this.p = json.getInt("p");
                this.d = json.getInt("d");
                this.watchedText = json.get("zhlednutoText").toString();

                // Kept as raw strings; splitting and integer parsing happen later, in
                // onPostExecute.
                this.daysStr = json.get("dny").toString();
                this.countStr = json.get("pocet").toString();

            } catch (Exception e) {
                Log.d("Exception get character", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference means onDestroy finds no task to cancel once this one has
            // finished.
            StatisticsProfileFragment.this.statisticTask = null;

            // On failure nothing is updated and the loading view stays visible.
            if (success) {

                days = this.daysStr.split(",");
                countEpisodeDays = this.countStr.split(",");

                // plnění grafu
                if(days.length == countEpisodeDays.length){
                    for (int i = 0; i < countEpisodeDays.length; i++) {
                        entriesLine.add(new Entry(i, Integer.parseInt(countEpisodeDays[i])));
                    }

                    LineDataSet dataSet = new LineDataSet(entriesLine, getResources().getString(R.string.seven_day_watching_activity));
                    dataSet.setDrawValues(false);
                    dataSet.setColor(getResources().getColor(R.color.colorPrimary));
                    dataSet.setValueTextColor(getResources().getColor(R.color.colorPrimary));

                    LineData lineData = new LineData(dataSet);
                    chartLine.setData(lineData);
                    XAxis xAxis = chartLine.getXAxis();
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Rounds the axis value to the nearest index; for example, 1.0 gives
                            // days[1].
                            return days[Math.round(value)];
                        }
                    });
                }


                StatisticsProfileFragment.this.watchedTextTv.setText(Html.fromHtml(this.watchedText));
                // The int is concatenated into a String because setText(int) would treat the
                // number as a string resource id.
                StatisticsProfileFragment.this.zTv.setText("" + this.z);
                StatisticsProfileFragment.this.rTv.setText("" + this.r);
                StatisticsProfileFragment.this.cTv.setText("" + this.c);
                StatisticsProfileFragment.this.pTv.setText("" + this.p);
                StatisticsProfileFragment.this.dTv.setText("" + this.d);

                // With all five totals at zero, one slice of 100 draws a full ring in the neutral
                // color, and the center shows "0".
                if ((this.z + this.r + this.c + this.p + this.d) == 0) {
                    StatisticsProfileFragment.this.entries.add(new PieEntry(100));
                    StatisticsProfileFragment.this.chart.setCenterText("0");
                    StatisticsProfileFragment.this.set = new PieDataSet(StatisticsProfileFragment.this.entries, "Zhlédnuto");
                    StatisticsProfileFragment.this.set.setColors(colors2, getContext());

                    StatisticsProfileFragment.this.set.setDrawValues(false);
                } else {
                    // Two slices: z against the sum of the other four. With z=3, r=1, c=2, p=0 and
                    // d=4, the slices are 3 and 7, and the center reads "3".
                    StatisticsProfileFragment.this.entries.add(new PieEntry(this.z));
                    StatisticsProfileFragment.this.entries.add(new PieEntry(this.r + this.c + this.d + this.p));
                    StatisticsProfileFragment.this.chart.setCenterText("" + this.z);
                    StatisticsProfileFragment.this.set = new PieDataSet(StatisticsProfileFragment.this.entries, "Zhlédnuto");
                    StatisticsProfileFragment.this.set.setColors(colors1, getContext());

                    StatisticsProfileFragment.this.set.setDrawValues(false);
                }

                // Formats slice values as whole numbers, using the same pattern as the y axis.
                StatisticsProfileFragment.this.set.setValueFormatter(new MyValueFormatter());

                PieData data = new PieData(StatisticsProfileFragment.this.set);

                chart.setData(data);
                // show updates
                chart.invalidate();

                // Hidden only on success, after both charts have their data.
                StatisticsProfileFragment.this.loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats y-axis values with pattern "###,###,##0": no fraction digits and grouping every
     * three digits, so 1234f becomes "1,234" in an English locale and 2.6f becomes "3".
     */
    public class MyYAxisValueFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;

        public MyYAxisValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value);
        }

        public int getDecimalDigits() {
            return 1;
        }
    }

    /**
     * Same whole-number formatting for pie slice values, which the chart passes with their entry
     * and data-set index.
     */
    public class MyValueFormatter implements IValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter(){
            mFormat = new DecimalFormat("###,###,##0");
        }
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }
}
