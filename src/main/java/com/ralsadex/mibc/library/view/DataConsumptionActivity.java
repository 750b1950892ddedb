/*
 * Builds in code a message with three buttons: open, Wi-Fi settings and cancel. Each click acts on
 * the "url" extra or opens the settings, then closes the screen.
 */
package com.ralsadex.mibc.library.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.mibc.library.R;
import com.ralsadex.mibc.library.utils.ContextUtils;

/**
 * Asks before a push message's page (extra "url") is opened over mobile data: open it anyway,
 * go to the Wi-Fi settings, or cancel.
 */
public class DataConsumptionActivity extends Activity implements View.OnClickListener {
    /**
     * The open and Wi-Fi buttons are kept so onClick can tell them apart; cancel needs no field
     * because any other click only closes the screen.
     */
    private Button mOpen;
    private Button mWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.push_data_consumption_message);
        layout.addView(message);
        mOpen = button(layout, R.string.push_data_consumption_open);
        mWifi = button(layout, R.string.push_data_consumption_wifi);
        // Cancel uses the platform's own string and has no action of its own.
        button(layout, android.R.string.cancel);
        setContentView(layout);
    }

    private Button button(LinearLayout layout, int text) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(this);
        layout.addView(b);
        return b;
    }

    @Override
    public void onClick(View v) {
        if (v == mOpen) {
            String url = getIntent().getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(uri.getScheme())) {
                    uri = Uri.parse("http://" + url);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK keeps the browser out of this dialog-like activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (v == mWifi) {
            ContextUtils.openWIFISettings(this);
        }
        // Every click ends the screen, including a click on open when the extra is empty.
        finish();
    }
}
