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
    };

    /** Each station's title, parallel to STATIONS. */
    static final int[] TITLES = {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, STATIONS[position]));
            }
        });
        setContentView(list);
    }
}
