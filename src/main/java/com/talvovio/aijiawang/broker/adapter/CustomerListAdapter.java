/*
 * Shows customers as rows of name, a courtesy title taken from the gender flag, and phone number.
 * When a row's "visible" flag is false, the middle of the number is masked. Every TextView is
 * cleared before filling, so absent fields show blank.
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

public class CustomerListAdapter extends BaseAdapter {
MyApplication myApplication;
private JSONArray jsonArray;
/**
 * These three fields hold the views of whichever row was bound last, and each getView call
 * reassigns them.
 */
private TextView builderName;
private TextView sex;
private TextView tel;

    public CustomerListAdapter(MyApplication myApplication, JSONArray jsonArray){
        this.myApplication=myApplication;
        this.jsonArray=jsonArray;
    }

    @Override
    public int getCount() {
        return (jsonArray==null)?0:jsonArray.size();
    }

    @Override
    public Object getItem(int position) {

        // Reads element position - 1, so position 1 maps to element 0.
        return jsonArray.getJSONObject(position-1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(myApplication, R.layout.item_showbuilder, null);
        }
        builderName = (TextView) view.findViewById(R.id.builderName);
        sex = (TextView) view.findViewById(R.id.sex);
        tel = (TextView) view.findViewById(R.id.tel);
        // a recycled row keeps nothing of the customer it showed before
        builderName.setText("");
        sex.setText("");
        tel.setText("");
        String telString = null;
        JSONObject jsonObject = jsonArray.getJSONObject(position);
        // Checking the string first means a missing gender leaves the title blank. True gives 先生
        // and false gives 女士.
        if (jsonObject.getString("gender")!=null) {
            if (jsonObject.getBoolean("gender")) {
                sex.setText("先生");
            } else {
                sex.setText("女士");
            }
        }
        if (jsonObject.getString("customerName")!=null) {
            builderName.setText(jsonObject.getString("customerName"));
        }
        if (jsonObject.getString("phoneNo")!=null) {
            // The raw number is kept so the masking step below can cut it.
            telString=jsonObject.getString("phoneNo");
            tel.setText(jsonObject.getString("phoneNo"));
        }
        // hidden numbers show only the first three and the last digits
        if(jsonObject.getString("visible") != null) {
            // A missing "visible" key leaves the full number shown. Only an explicit false applies
            // the mask.
            if (jsonObject.getBooleanValue("visible") == false && telString != null) {
                // For example, "12345678901" becomes "123****8901", and a number shorter than
                // 7 characters keeps only its first three, e.g. "10086" becomes "100****".
                tel.setText(telString.substring(0, Math.min(3, telString.length()))+"****"+telString.substring(Math.min(7, telString.length())));
            }
        }
        return view;
    }
}
