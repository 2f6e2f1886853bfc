// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's chart Description (not the real library): a text the stand-in
 * chart draws in its bottom right corner when it is non-empty and its size is above zero.
 */
public class Description extends ComponentBase {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
