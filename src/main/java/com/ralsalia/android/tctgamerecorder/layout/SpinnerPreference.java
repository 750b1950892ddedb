/*
 * Preference row with an icon, a title and a drop-down for the video setting. The constructor
 * reads the entries, icon and title from XML attributes and picks the row layout, and onBindView
 * fills that layout each time the row is bound. The spinner's selected index is read from and
 * written back to SettingsUtil, so the stored value is a position in the entry list.
 */
package com.ralsalia.android.tctgamerecorder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

/**
 * Preference showing a spinner for the video record setting
 */
public class SpinnerPreference extends Preference {
    private Context mContext;

    private Spinner mSpinner;

    private String[] mEntry;
    private Drawable mIconDrawable;
    private String mTitle;

    public SpinnerPreference(Context context) {
        this(context, null);
    }

    public SpinnerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each shorter constructor chains here, passing null attributes or zero style values.
     */
    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;

        // Attributes are read once here and kept in fields, since onBindView may run many times.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPreference,
                defStyleAttr, defStyleRes);
        CharSequence[] entry = arr.getTextArray(R.styleable.SpinnerPreference_entry);
        mIconDrawable = arr.getDrawable(R.styleable.SpinnerPreference_icon);
        mTitle = arr.getString(R.styleable.SpinnerPreference_title);
        // recycle must come after the last read, because the TypedArray must not be used
        // afterwards.
        arr.recycle();

        // Converts the CharSequence entries to Strings for the ArrayAdapter built in onBindView.
        mEntry = new String[entry.length];
        for (int i = 0; i < entry.length; ++i) {
            mEntry[i] = entry[i].toString();
        }

        setLayoutResource(R.layout.layout_settings_switch);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView v = (ImageView) view.findViewById(R.id.pre_icon);
        v.setBackground(mIconDrawable);

        TextView t = (TextView) view.findViewById(R.id.pre_title);
        t.setText(mTitle);

        // A new adapter and listener are set on every bind, because the bound view may be a fresh
        // one.
        mSpinner = (Spinner) view.findViewById(R.id.pre_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout
                .simple_spinner_dropdown_item, mEntry);
        mSpinner.setAdapter(adapter);
        // The stored setting is an index into mEntry; for example, 1 selects the second entry, so
        // the value must be below mEntry.length.
        int pos = SettingsUtil.getVideoSetting(mContext);
        mSpinner.setSelection(pos);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsUtil.setVideoSetting(mContext, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
