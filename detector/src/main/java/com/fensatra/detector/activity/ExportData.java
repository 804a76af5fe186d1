/*
 * Shows the export_data layout and nothing else; the screen has no logic beyond inflating it.
 */
package com.fensatra.detector.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fensatra.detector.R;

public class ExportData extends AppCompatActivity{

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_data);

    }
}
