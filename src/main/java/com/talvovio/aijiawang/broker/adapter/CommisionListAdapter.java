/*
 * Shows commission records from a JSON array, one row per object, with date, amount, status text
 * and type text. Any field that is absent is set to empty text, so a recycled row never shows the
 * previous record's values.
 */
package com.talvovio.aijiawang.broker.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;

/**
 * 佣金记录列表
 *
 */
public class CommisionListAdapter extends BaseAdapter {
    private JSONArray jsonArray;
    private MyApplication myApplication;

    public CommisionListAdapter(JSONArray jsonArray, MyApplication myApplication) {
        this.jsonArray = jsonArray;
        this.myApplication = myApplication;
    }

    @Override
    public int getCount() {

        // A null array gives an empty list.
        return (jsonArray != null) ? jsonArray.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        System.out.println("ADApter: " + position);
        // Returns the raw array element at that position.
        return jsonArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(myApplication, R.layout.item_commision_list, null);
        }
        JSONObject jsonObject = jsonArray.getJSONObject(position);
        TextView date = (TextView) view.findViewById(R.id.date);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView status = (TextView) view.findViewById(R.id.status);
        TextView type = (TextView) view.findViewById(R.id.type);

        if (jsonObject.getString("commissionDate") != null) {
            // Keeps only the first 10 characters of the date string. A value shorter than 10
            // characters makes substring throw StringIndexOutOfBoundsException.
            date.setText(jsonObject.getString("commissionDate").substring(0, 10));
        } else {
            // Cleared explicitly, because a recycled row would otherwise keep the last record's
            // date.
            date.setText("");
        }

        if (jsonObject.getString("amount") != null) {
            price.setText(jsonObject.getString("amount"));
        } else {
            price.setText("");
        }

        if (jsonObject.getString("statusText") != null) {
            status.setText(jsonObject.getString("statusText"));
        } else {
            status.setText("");
        }

        if (jsonObject.getString("commissionTypeText") != null) {
            type.setText(jsonObject.getString("commissionTypeText"));
        } else {
            type.setText("");
        }

        return view;
    }

}
