/*
 * Sets a ListView's height so all of its rows fit without the list scrolling. It measures the
 * first row, multiplies by the row count and adds one divider per row.
 */
package com.galvevia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ListUtils {
    public static void setDynamicHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter != null){
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

            View view = null;
            int itemHeihgt = 0;
            // Only the first row is measured, so this assumes all rows are the same height; an
            // empty adapter gives height 0.
            if(listAdapter.getCount() > 0){
                view = listAdapter.getView(0, view, listView);
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                itemHeihgt = view.getMeasuredHeight();
            }

            int sumHeight = itemHeihgt * listAdapter.getCount();

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, 4 rows of 100 px with 2 px dividers give 400 + 8 = 408 px.
            params.height = sumHeight + (listView.getDividerHeight() * (listAdapter.getCount()));

            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
