/*
 * Fills a one-line list with the names from more_apps_names and, on a tap, opens the store page
 * built from the entry at the same position in more_apps_ids.
 */
package com.ixmetra.illangai_vaanoli;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the maker's apps; a tap opens the app's store page.
 */
public class Activity_MoreApps extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);
        // Both arrays must keep the same length and order, because the tapped position indexes
        // this one directly: the third row reads ids[2], and a shorter array would throw on the
        // tap.
        String[] ids = getResources().getStringArray(R.array.more_apps_ids);
        ListView apps = findViewById(R.id.apps);
        apps.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.more_apps_names)));
        apps.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + ids[position]))));
    }
}
