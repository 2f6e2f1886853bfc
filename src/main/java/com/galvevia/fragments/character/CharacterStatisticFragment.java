/*
 * Shows opinion counts, a score distribution bar chart and a gender pie chart for one character,
 * loaded once the fragment first becomes visible. onCreateView reads the character ID from
 * CharacterActivity, styles both charts and binds the four count views. setUserVisibleHint starts
 * CharacterStatisticTask. The task posts the ID, reads the counts from the JSON reply in the
 * background, then fills the text views and chart data on the UI thread. Chart values on both
 * charts are rendered as whole numbers by MyValueFormatter.
 */
package com.galvevia.fragments.character;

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
import com.galvevia.CharacterActivity;
import com.galvevia.JsonParser;
import com.galvevia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CharacterStatisticFragment extends Fragment {
    /**
     * Set to true on the first visible hint and never reset, so the statistics load at most once
     * per fragment instance.
     */
    private boolean isFragmentVisible = false;

    private TextView nTv;
    private TextView fTv;
    private TextView lTv;
    private TextView dTv;

    private LinearLayout loading;
    private BarChart rankChart;
    /**
     * Bar entries for the score chart, one per bucket; filled by the task and kept for the
     * fragment's lifetime.
     */
    private ArrayList<BarEntry> entries;
    /**
     * Slices for the gender pie: either one placeholder slice or two slices, men first and women
     * second.
     */
    private List<PieEntry> pieEntries;
    PieChart chart;
    PieDataSet set;

    private View myFragmentView;
    private int pid;

    private CharacterStatisticTask statisticTask;

    /**
     * Color resource IDs rather than color values; setColors(int[], Context) resolves them, so the
     * first slice (man) gets the first color and the second slice (woman) the second.
     */
    int[] colors1 = new int[] {
            R.color.manGraph,
            R.color.womanGraph
    };

    /**
     * Single resource ID for the placeholder slice used when there are no gender counts.
     */
    int[] colors2 = new int[] {
            R.color.textColorPrimary
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entries = new ArrayList<>();
        pieEntries = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        CharacterActivity activity = (CharacterActivity) getActivity();
        pid = activity.getDataInFragmentCharacterID();

        myFragmentView = inflater.inflate(R.layout.fragment_character_statistic,container,false);
        //rank graph setting
        rankChart = (BarChart) myFragmentView.findViewById(R.id.rank_graph);
        rankChart.setDrawBarShadow(false);
        rankChart.setDrawBorders(false);
        rankChart.setTouchEnabled(false);
        rankChart.getLegend().setEnabled(false);
        rankChart.getAxisLeft().setEnabled(false);
        rankChart.getAxisRight().setEnabled(false);
        rankChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        rankChart.getXAxis().setDrawLabels(true);
        rankChart.getXAxis().setDrawGridLines(false);
        rankChart.getXAxis().setGranularityEnabled(true);
        // Granularity 1 keeps the x-axis labels on whole bucket indices 0 to 10 instead of
        // fractional steps.
        rankChart.getXAxis().setGranularity(1.0f);

        XAxis xAxis = rankChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Label count is a hint to the chart; with granularity 1 the labels still fall only on
        // integer bucket positions.
        xAxis.setLabelCount(10);

        rankChart.setDrawGridBackground(false);
        rankChart.getAxisLeft().setTextColor(getResources().getColor(R.color.textColorPrimary));
        rankChart.getXAxis().setTextColor(getResources().getColor(R.color.textColorPrimary));
        rankChart.getLegend().setTextColor(getResources().getColor(R.color.textColorPrimary));
        rankChart.setDescription(null);
        rankChart.animateY(2000);
        //end rank graph setting

        //gender pie chart start
        chart = (PieChart) myFragmentView.findViewById(R.id.chart);
        // Both directions animate over 2000 ms once data is set by the task.
        chart.animateXY(2000, 2000);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        Description description = chart.getDescription();
        // Empty text with zero size keeps the pie chart's description from showing.
        description.setText("");
        description.setTextSize(0f);
        chart.setDescription(description);

        chart.setBackgroundColor(getResources().getColor(R.color.titleInfoBackgroud));
        chart.setCenterTextSize(21f);
        chart.setCenterTextColor(getResources().getColor(R.color.textColorPrimary));
        chart.setHoleColor(getResources().getColor(R.color.titleInfoBackgroud));
        // The hole covers 65 percent of the radius, leaving a ring around the center text set in
        // onPostExecute.
        chart.setHoleRadius(65);

        //gender pie chart end

        fTv = (TextView) myFragmentView.findViewById(R.id.character_nejoblibenejsi);
        lTv = (TextView) myFragmentView.findViewById(R.id.character_libisemi);
        nTv = (TextView) myFragmentView.findViewById(R.id.character_nelibisemi);
        dTv = (TextView) myFragmentView.findViewById(R.id.character_nesnasim);

        loading =  myFragmentView.findViewById(R.id.loading_progress_layout);
        return myFragmentView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only a task still in the RUNNING state is cancelled on destroy.
        if(statisticTask!=null&&statisticTask.getStatus()== AsyncTask.Status.RUNNING){
            statisticTask.cancel(true);
        }
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Same single-launch rule as the flag: the task starts only on the first true hint.
        if (!isFragmentVisible && isVisibleToUser) {
            statisticTask = new CharacterStatisticTask(getActivity());
            statisticTask.execute((Void) null);
        }
        if (!isFragmentVisible) {
            isFragmentVisible =  isVisibleToUser;
        }
    }

    /**
     * Fetches statistics for pid in the background and writes them into the fragment's views when
     * done; its fields carry the parsed numbers between the two steps.
     */
    public class CharacterStatisticTask extends AsyncTask<Void,Void,Boolean> {
        private int favoriteCount;
        private int likeCount;
        private int dislikeCount;
        private int hateCount;
        private int man;
        private int woman;

        /**
         * Eleven score buckets, indexes 0 to 10, each read from the JSON key with the same number.
         */
        private int[] rankArr=new int[11];

        private JsonParser jsonParser;
        private Context context;
        public CharacterStatisticTask(Context context){
            this.context=context;
            jsonParser=new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String,String> param=new HashMap<>();
                param.put("action","getCharacterStatistic");
                param.put("pid",String.valueOf(pid));
                // Only the action and pid are posted; no uid or token is sent for statistics.
                JSONObject json=jsonParser.makePostRequestHTTP(getResources().getString(R.string.url),param);
                // A null reply fails before any field is read; a missing or non-numeric key makes
                // getInt throw, which is caught below and also reported as failure.
                if(json==null)return false;
                favoriteCount= json.getInt("f");
                likeCount= json.getInt("l");
                dislikeCount= json.getInt("n");
                hateCount=json.getInt("d");
                rankArr[0] = json.getInt("0");
                rankArr[1] = json.getInt("1");
                rankArr[2] = json.getInt("2");
                rankArr[3] = json.getInt("3");
                rankArr[4] = json.getInt("4");
                rankArr[5] = json.getInt("5");
                rankArr[6] = json.getInt("6");
                rankArr[7] = json.getInt("7");
                rankArr[8] = json.getInt("8");
                rankArr[9] = json.getInt("9");
                rankArr[10] = json.getInt("10");
                man= json.getInt("muz");
                woman=json.getInt("zena");
            }catch(Exception e){
                Log.d("Exception get character",String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the fragment's reference so onDestroy does not try to cancel a finished task.
            statisticTask = null;
            // Every view update, including hiding the loading layout, happens only in this branch.
            if(success){
                // Concatenating with an empty string turns the count into text; setText(int) would
                // treat the number as a resource ID instead.
                fTv.setText(""+favoriteCount);
                lTv.setText(""+likeCount);
                nTv.setText(""+dislikeCount);
                dTv.setText(""+hateCount);

                String centerText = "";
                // With no gender counts a single slice of 100 in the neutral color fills the ring,
                // the center shows "0", and values are hidden so the 100 is not displayed.
                if(man+woman==0){
                    pieEntries.add(new PieEntry(100));
                    chart.setCenterText("0");
                    set = new PieDataSet(pieEntries, "");

                    set.setColors(colors2, getContext());
                    set.setDrawValues(false);
                }
                else{
                    // The center label names the majority: man 3 and woman 5 reaches the last
                    // branch and shows "ženy", while equal counts show "50/50".
                    if(man==woman){
                        centerText="50/50";
                    }else if(woman<man){
                        centerText="muži";
                    }else{
                        centerText="ženy";
                    }
                    // Order matters: the first slice takes the first color in colors1 and the
                    // second slice the second.
                    pieEntries.add(new PieEntry(man));
                    pieEntries.add(new PieEntry(woman));
                    chart.setCenterText(centerText);
                    set = new PieDataSet(pieEntries, "");
                    set.setColors(new int[] {getResources().getColor(R.color.textColorPrimary)});
                    set.setColors(colors1, getContext());
                    set.setValueTextColor(getResources().getColor(R.color.toolbarTextColor));
                }

                // Slice values are shown as whole numbers.
                set.setValueFormatter(new MyValueFormatter());
                PieData data = new PieData(set);
                chart.setData(data);
                chart.invalidate();

                // One bar per bucket, with x as the bucket index and height as its count; for
                // example rankArr[7] = 12 becomes a bar of height 12 at x = 7.
                for(int i=0;i<rankArr.length;i++){
                    entries.add(new BarEntry(i, rankArr[i]));
                }

                BarDataSet dataset = new BarDataSet(entries, "");
                dataset.setColor(getResources().getColor(R.color.colorPrimary));
                dataset.setValueTextColor(getResources().getColor(R.color.textColorPrimary));
                dataset.setValueFormatter(new MyValueFormatter());

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataset);

                // The bar data wraps the single data set built above.
                BarData barData = new BarData(dataSets);

                rankChart.setData(barData);
                rankChart.invalidate();
                loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats chart values as whole numbers with the grouping separator of the default locale;
     * both the pie and the bar data sets use it.
     */
    public class MyValueFormatter implements IValueFormatter
    {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            // The pattern keeps no decimals and at least one digit: under an English locale 1234.6
            // becomes "1,235" and 0.2 becomes "0".
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }
}
