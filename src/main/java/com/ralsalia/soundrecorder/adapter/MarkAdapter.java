/*
 * Lists marks held in a public JSONArray that callers fill directly before calling
 * notifyDataSetChanged. That call refreshes the list and then tells the OnMarkChangeListener. Each
 * row shows its 1-based number and the mark's "mark_time".
 */
package com.ralsalia.soundrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The marks of a recording, each {"mark_time":"HH:MM:SS"}, one row each; every change is told to
 * the mark change listener.
 */
public class MarkAdapter extends BaseAdapter {
    public static int RECORDING = 1;

    /**
     * Public and edited in place by callers; getCount and getView read it on each call.
     */
    public JSONArray ja_markInfo = new JSONArray();
    private final Context mContext;
    private int mWhenForMaidian;
    private OnMarkChangeListener mMarkChangeListener;

    public interface OnMarkChangeListener {
        void onUpdateMarks();
    }

    public MarkAdapter(Context context) {
        mContext = context;
    }

    public void setWhenForMaidian(int when) {
        mWhenForMaidian = when;
    }

    public void setMarkChangeListener(OnMarkChangeListener listener) {
        mMarkChangeListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The listener is told on every call, after the views are asked to refresh.
        if (mMarkChangeListener != null) {
            mMarkChangeListener.onUpdateMarks();
        }
    }

    @Override
    public int getCount() {
        return ja_markInfo.length();
    }

    @Override
    public Object getItem(int position) {
        return ja_markInfo.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows use the platform's single-TextView layout, which is why convertView can be cast
            // to TextView below.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // A missing or non-object entry shows an empty time. Row 0 with "00:01:05" reads "1
        // 00:01:05".
        JSONObject mark = ja_markInfo.optJSONObject(position);
        ((TextView) convertView).setText((position + 1) + "    " + (mark == null ? "" : mark.optString("mark_time")));
        return convertView;
    }
}
