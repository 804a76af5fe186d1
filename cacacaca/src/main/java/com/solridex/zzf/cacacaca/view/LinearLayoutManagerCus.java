package com.solridex.zzf.cacacaca.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical list layout of the app's lists.
 */
public class LinearLayoutManagerCus extends LinearLayoutManager {

    public LinearLayoutManagerCus(Context context) {
        super(context);
    }
}
