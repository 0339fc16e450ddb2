/*
 * Shows a list of screen titles read from a string array, and when a row is tapped it starts the
 * activity whose class name sits at the same position in a second string array. The row position
 * is the only link between the two arrays.
 */
package com.velrorio.raja_blmlih;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens (R.array.home_screen_titles) and opens the one
 * tapped (the class named at the same index of R.array.home_screen_classes).
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Override of the base activity's hook; it supplies R.layout.home, which must hold the
     * R.id.home_list view that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes home_screen_classes directly, so that array must keep the
        // order of home_screen_titles and be at least as long, or this throws
        // ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.home_screen_classes)[position];
        // setClassName needs a fully qualified class name inside this app; if no declared activity
        // has that name, startActivity throws.
        startActivity(new Intent().setClassName(this, className));
    }
}
