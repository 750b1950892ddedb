/*
 * Builds its screen in code: a message and two buttons. A tap on either button stores the answer
 * through FAExt.setCollectOn and closes the screen. Leaving by Back stores nothing, so
 * KEY_COLLECT_ON stays absent.
 */
package com.ralsadex.faext;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.mibc.library.R;

/**
 * The "experience improvement" screen: the user agrees or declines to share usage data.
 */
public class InformedConsentActivity extends Activity implements View.OnClickListener {
    /**
     * This is kept only so onClick can tell agree from decline; the decline button needs no field.
     */
    private Button mAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.faext_consent_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.faext_consent_message);
        layout.addView(message);
        mAgree = new Button(this);
        mAgree.setText(R.string.faext_consent_agree);
        mAgree.setOnClickListener(this);
        layout.addView(mAgree);
        Button decline = new Button(this);
        decline.setText(R.string.faext_consent_decline);
        decline.setOnClickListener(this);
        layout.addView(decline);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on agree counts as declining. setCollectOn commits synchronously
        // and reapplies the flag before the screen closes.
        FAExt.setCollectOn(this, v == mAgree);
        finish();
    }
}
