/*
 * Shows a single-choice list of the two storage places with the saved one checked. A tap writes
 * "phone" or "sdcard" to the preferences, returns RESULT_OK and closes the screen.
 */
package com.ralsalia.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Where recordings go: phone or SD card, kept in "storage_path_data"/"storage_path", which
 * SoundRecorderUtils.getDefaultPath reads.
 */
public class StorageSettings extends AppCompatActivity {
    /**
     * The index order matches the list rows: 0 is phone and 1 is sdcard, so the tapped position
     * indexes this array directly.
     */
    private static final String[] VALUES = {"phone", "sdcard"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = getSharedPreferences("storage_path_data", Context.MODE_PRIVATE);
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                new String[]{getString(R.string.sr_storage_phone), getString(R.string.sr_storage_sdcard)}));
        // Any value other than "sdcard" checks the phone row, including a missing key, which
        // defaults to "phone".
        listView.setItemChecked("sdcard".equals(preferences.getString("storage_path", "phone")) ? 1 : 0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply writes to disk in the background, but readers of these preferences in the
                // process see the new value at once.
                preferences.edit().putString("storage_path", VALUES[position]).apply();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        setContentView(listView);
    }
}
