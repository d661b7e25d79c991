/*
 * Shows the station screens as a plain list of their titles and opens the tapped station's
 * activity. STATIONS and TITLES are parallel arrays: the list is built from TITLES, and the tapped
 * row's position indexes STATIONS, so both arrays must keep the same order and length.
 */
package com.renmelin.muzicadepetrecere2018;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start ("activity_000"): lists the station screens; a tap opens that station.
 */
public class MainActivity extends AppCompatActivity {

    /** The station screens in the build, in list order. */
    static final Class<?>[] STATIONS = {
        Radio172894.class, Radio172895.class, Radio172897.class, Radio172898.class, Radio172899.class, Radio172900.class,
        Radio172901.class, Radio172902.class, Radio172903.class, Radio172905.class, Radio172906.class, Radio172908.class,
        Radio172909.class, Radio172910.class, Radio172913.class, Radio172914.class, Radio172915.class,
    };

    /** Each station's title, parallel to STATIONS. */
    static final int[] TITLES = {
        R.string.Radio172894_activity_title, R.string.Radio172895_activity_title, R.string.Radio172897_activity_title,
        R.string.Radio172898_activity_title, R.string.Radio172899_activity_title, R.string.Radio172900_activity_title,
        R.string.Radio172901_activity_title, R.string.Radio172902_activity_title, R.string.Radio172903_activity_title,
        R.string.Radio172905_activity_title, R.string.Radio172906_activity_title, R.string.Radio172908_activity_title,
        R.string.Radio172909_activity_title, R.string.Radio172910_activity_title, R.string.Radio172913_activity_title,
        R.string.Radio172914_activity_title, R.string.Radio172915_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The string resources are resolved here because ArrayAdapter needs the text, not the
        // resource ids.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the TITLES index, which is the STATIONS index of the same
                // station only while the two arrays line up.
                startActivity(new Intent(MainActivity.this, STATIONS[position]));
            }
        });
        // The ListView is the whole content view, so no layout resource is involved.
        setContentView(list);
    }
}
