/*
 * Activity that shows the equipment_history layout and looks up its title_back view, without
 * storing the result or attaching any listener to it.
 */
package com.fensatra.detector.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.fensatra.detector.R;

public class EquipmentHistory extends AppCompatActivity {
    private ImageView item_category_report;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment_history);
        findViewById(R.id.title_back);
    }
}
