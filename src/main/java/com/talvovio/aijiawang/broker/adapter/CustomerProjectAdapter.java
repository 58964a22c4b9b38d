/*
 * Binds each object of a fastjson array to one list row that shows an operation label, its date,
 * its content text and an icon picked from an operation code. getCount gives the array size, and
 * getView reads the object at that same position, so the array must hold at least that many
 * objects. getItem gives null and getItemId gives 0 for every position, so row data can't be read
 * back through the adapter.
 */
package com.talvovio.aijiawang.broker.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;

public class CustomerProjectAdapter extends BaseAdapter {
    private MyApplication myApplication;
    private JSONArray jsonArray;

    public CustomerProjectAdapter(MyApplication myApplication, JSONArray jsonArray) {
        this.myApplication = myApplication;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // A null array gives zero rows, so getView is never asked for a position and its unguarded
        // array access is not reached.
        return jsonArray != null ? jsonArray.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Callers such as item-click listeners get null here and must read the array themselves.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled, so a field skipped below keeps whatever the previous item put in this
        // view.
        if (view == null) {
            view = View.inflate(myApplication, R.layout.item_customerproject_list, null);
        }
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        TextView status = (TextView) view.findViewById(R.id.status);
        TextView date = (TextView) view.findViewById(R.id.date);
        TextView contents = (TextView) view.findViewById(R.id.contents);
        ImageView typeImg = (ImageView) view.findViewById(R.id.typeImg);
        // The icon switch sits inside this check, so an item without "operation" keeps both the
        // status text and the icon of the item last bound to this recycled row.
        if (jsonObject.getString("operation") != null) {
            status.setText(jsonObject.getString("operation"));
            // The icon is picked by "operation1", not by the displayed "operation" text. Codes not
            // listed here, and a missing code, leave the current background as it is.
            switch (String.valueOf(jsonObject.getString("operation1"))) {
                case "Report":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.weipanke));
                    break;
                case "DingGou":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.dinggou1));
                    break;
                case "Invalid":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.cuowu));
                    break;
                case "JieYong":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.yongjin));
                    break;
                // "ERROR" and "Invalid" share the cuowu icon, and a "Judge" that isn't valid uses
                // it too.
                case "ERROR":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.cuowu));
                    break;
                case "Judge":
                    // Only the exact content "有效" gives the youxiao icon; any other content, or
                    // none at all, gives cuowu.
                    if ("有效".equals(jsonObject.getString("content"))) {
                        typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.youxiao));
                    } else {
                        typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.cuowu));
                    }
                    break;
                case "Valid":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.youxiao));
                    break;
                case "Visit":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.daikan));
                    break;
                case "YuYue":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.yuyue));
                    break;
                case "Expired":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.yiguoqi));
                    break;
                case "QianYue":
                    typeImg.setBackground(myApplication.getResources().getDrawable(R.drawable.modify));
                    break;
            }
        }
        // Date and content are not cleared when missing, so a recycled row can show stale values
        // from another item.
        if (jsonObject.getString("operationDate") != null) {
            date.setText(jsonObject.getString("operationDate"));
        }
        if (jsonObject.getString("content") != null) {
            contents.setText(jsonObject.getString("content"));
        }

        return view;
    }
}
