/*
 * Shows the history_record layout and nothing else. It loads no data and sets up no listeners.
 */
package com.fensatra.detector.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fensatra.detector.R;

public class HistoryRecord extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_record);
    }
}
