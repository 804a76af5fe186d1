package com.fensatra.detector.activity;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical list layout of the history screens.
 */
public class LinearLayoutManagerCus extends LinearLayoutManager {

    public LinearLayoutManagerCus(Context context) {
        super(context);
    }
}
