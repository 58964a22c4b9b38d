/*
 * Follow-up history tab of a customer's detail screen: turns the JSON array in the "followInfo"
 * string into two-line list rows. setBundle must be called before the view is created, because
 * onViewCreated reads the bundle. Each row's title joins the date, the follow type and the level
 * with two spaces and a level suffix (level "A" gives "…  A级"), and its body is "content".
 */
package com.talvovio.aijiawang.broker.fragment.customers;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户详情：跟进记录页，列出 followInfo（服务器按时间倒序给出）
 */
public class CustomerHistory extends ListFragment {
    private Bundle bundle;

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        JSONArray followArray = JSON.parseArray(bundle.getString("followInfo"));
        // A null array (no or empty followInfo) skips the loop and leaves an empty list instead of
        // failing.
        for (int i = 0; followArray != null && i < followArray.size(); i++) {
            JSONObject follow = followArray.getJSONObject(i);
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", follow.getString("createDate") + "  " + follow.getString("followType") + "  " + follow.getString("customerLevel") + "级");
            row.put("content", follow.getString("content"));
            rows.add(row);
        }
        // The "title" and "content" keys map to text1 and text2 of the platform's two-line row
        // layout.
        setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "content"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
