/*
 * Runs an ImageFilter off the UI thread: doInBackground passes the first bitmap of the Bitmap[]
 * given to execute to filter.apply and returns its output.
 */
package com.zaldaro.slidefilters.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import unnamed.ImageFilter;

public class FilterApplyer extends AsyncTask {

    private ImageFilter filter;

    public FilterApplyer(ImageFilter filter) {
        this.filter = filter;
    }
    @Override
    protected Object doInBackground(Object[] params) {

        return applyFilter((Bitmap[]) params);
    }

    protected Bitmap applyFilter(Bitmap... bitmap) {
        return filter.apply(bitmap[0]);
    }


}
