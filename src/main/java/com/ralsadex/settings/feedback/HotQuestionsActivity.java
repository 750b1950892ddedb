/*
 * Shows a list of frequently asked questions read from remote configuration. The stored string is
 * parsed as a JSON array of objects; each object's key becomes a group title and its value that
 * group's single child. Both lists go to an ExpandableListViewAdapter.
 */
package com.ralsadex.settings.feedback;

import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.net.core.service.config.ServiceRemoteConfigInstance;
import com.ralsadex.settings.R;
import com.ralsadex.settings.base.TitleActivity;
import com.ralsadex.settings.utils.SettingUtil;

import java.util.ArrayList;
import java.util.List;

public class HotQuestionsActivity extends TitleActivity {

    private ExpandableListView mExpandListView;

    @Override
    protected void findContentView() {
        mExpandListView = (ExpandableListView) findViewById(R.id.expand_list_view);
    }

    @Override
    protected void initContentView() {
        // Uses mExpandListView, so findContentView must have run before this.
        initExpandListView();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_hotquestions;
    }

    private void initExpandListView() {
        String hotQuestionsKey = getHotQuestionsKey();
        List<String> groups = new ArrayList<String>();
        List<List<String>> children = new ArrayList<List<String>>();

        String dataJsonStr = ServiceRemoteConfigInstance.getInstance(this).getString(hotQuestionsKey);
        // A blank or "null" value parses to null and gives no groups.
        JSONArray jsonArray = JSON.parseArray(dataJsonStr);
        for (int i = 0; jsonArray != null && i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // A missing key or value field puts a null string in the lists rather than raising an
            // error.
            groups.add(jsonObject.getString("key"));

            List<String> child = new ArrayList<String>();
            child.add(jsonObject.getString("value"));
            children.add(child);
        }

        ExpandableListViewAdapter adapter = new ExpandableListViewAdapter(this);
        // A null array leaves both lists empty, so the view still gets an adapter, just with no
        // groups.
        adapter.setData(groups,children);
        mExpandListView.setAdapter(adapter);
    }

    private String getHotQuestionsKey() {
        SettingUtil.getChannelKey();
        SettingUtil.getProjectName();

        StringBuilder sb = new StringBuilder();
        sb.append("tct_google_hot_questions");

        return sb.toString();
    }
}
