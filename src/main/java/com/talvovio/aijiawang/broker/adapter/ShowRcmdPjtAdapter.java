/*
 * Fills one list row per fastjson array object with a project name, a bonus amount and a status.
 * getCount gives zero for a null array, and getView reads the object at the requested position.
 * getItem gives null and getItemId gives 0 for every position.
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

public class ShowRcmdPjtAdapter extends BaseAdapter {
    private MyApplication myApplication;
    private JSONArray jsonArray;

    public ShowRcmdPjtAdapter(MyApplication myApplication, JSONArray jsonArray) {
        this.myApplication = myApplication;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        return jsonArray == null ? 0 : jsonArray.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Recycled rows are reused; the name is set only when non-null, bonus and status are
            // cleared when null.
            view = View.inflate(myApplication, R.layout.item_show_recommandprjct, null);
        }
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        TextView pjtname = (TextView) view.findViewById(R.id.pjtname);
        TextView money = (TextView) view.findViewById(R.id.money);
        TextView status = (TextView) view.findViewById(R.id.status);
        // A missing name is not cleared, so a recycled row keeps the name of the item it last
        // showed.
        if (jsonObject.getString("projectName") != null) {
            pjtname.setText(jsonObject.getString("projectName"));
        }
        if (jsonObject.getString("totalBonus") != null) {
            // The raw value is shown with no unit conversion, so a totalBonus of 3000 shows as
            // "3000元".
            money.setText(jsonObject.getString("totalBonus") + "元");
        } else {
            money.setText("");
        }
        if (jsonObject.getString("status") != null) {
            status.setText(jsonObject.getString("status"));
        } else {
            status.setText("");
        }
        // The same view is returned whether it was newly inflated or recycled.
        return view;
    }
}
