/*
 * Shows a customer's orders, each with project name, status text and a status icon chosen by the
 * exact status string. Each row also has a four-step progress bar made of circles img1 to img4,
 * connectors view1 to view3 and labels date1 to date4. Each getView first resets the bar to grey
 * with the step names. It then lights one step per log entry, showing that entry's operationDate.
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

public class CustomerOrderListAdapter extends BaseAdapter {
    MyApplication myApplication;
    JSONArray jsonArray;

    public CustomerOrderListAdapter(MyApplication myApplication, JSONArray jsonArray) {
        this.myApplication = myApplication;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        return (jsonArray == null) ? 0 : jsonArray.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the order object at the same position getView uses.
        return jsonArray.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(myApplication, R.layout.item_customerorderl_list, null);
        }
        JSONObject jsonObject = jsonArray.getJSONObject(position);
        TextView pjctName = (TextView) view.findViewById(R.id.pjctName);
        TextView type = (TextView) view.findViewById(R.id.type);
        TextView status = (TextView) view.findViewById(R.id.status);
        View view1 = view.findViewById(R.id.view1);
        View view2 = view.findViewById(R.id.view2);
        View view3 = view.findViewById(R.id.view3);
        ImageView img1 = (ImageView) view.findViewById(R.id.img1);
        ImageView img2 = (ImageView) view.findViewById(R.id.img2);
        ImageView img3 = (ImageView) view.findViewById(R.id.img3);
        ImageView img4 = (ImageView) view.findViewById(R.id.img4);
        ImageView staImg = (ImageView) view.findViewById(R.id.staImg);
        TextView date1 = (TextView) view.findViewById(R.id.date1);
        TextView date2 = (TextView) view.findViewById(R.id.date2);
        TextView date3 = (TextView) view.findViewById(R.id.date3);
        TextView date4 = (TextView) view.findViewById(R.id.date4);

        if (jsonObject.getString("projectName") != null) {
            pjctName.setText(jsonObject.getString("projectName"));
        }

        if (jsonObject.getString("status") != null) {
            status.setText(jsonObject.getString("status"));
            // The enclosing null check is required, because a switch on a null String throws
            // NullPointerException. A status not listed here leaves staImg's background unchanged.
            switch (jsonObject.getString("status")) {
                case "未判客":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.weipanke));
                    break;
                case "跟进":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.genjin));
                    break;
                case "带看":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.daikan));
                    break;
                case "预约":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.yuyue));
                    break;
                case "签约":
                    // 签约 and 结佣 share the modify drawable, and 无效 and ERROR share cuowu.
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.modify));
                    break;
                case "定购":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.dinggou1));
                    break;
                case "结佣":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.modify));
                    break;
                case "已过期":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.yiguoqi));
                    break;
                case "无效":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.cuowu));
                    break;
                case "ERROR":
                    staImg.setBackground(myApplication.getResources().getDrawable(R.drawable.cuowu));
                    break;

            }

        }

        // a recycled row starts with no step reached: grey circles and lines, the steps' names
        for (View step : new View[]{img1, view1, img2, view2, img3, view3, img4}) {
            step.setBackgroundColor(myApplication.getResources().getColor(R.color.qianhui));
        }
        // The step names stay as labels until a log's operationDate replaces them.
        date1.setText("报备");
        date2.setText("带看");
        date3.setText("定购");
        date4.setText("签约");
        // highlight one progress step per log entry
        if (jsonObject.getJSONArray("logs") != null) {
            JSONArray logArray = jsonObject.getJSONArray("logs");
            // The number of logs picks how many steps light up. A count of 0 or above 4 matches no
            // case, so the bar stays grey.
            switch (logArray.size()) {
                // One log lights only the first circle and fills date1.
                case 1:
                    img1.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    // The date is shown exactly as the server sends it. A missing operationDate
                    // keeps the step name.
                    if (logArray.getJSONObject(0).getString("operationDate") != null) {
                        date1.setText(logArray.getJSONObject(0).getString("operationDate"));
                    }
                    break;
                // Two logs light img1 and img2, colour the connector view1 between them, and fill
                // date1 and date2.
                case 2:
                    img1.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(0).getString("operationDate") != null) {
                        date1.setText(logArray.getJSONObject(0).getString("operationDate"));
                    }
                    view1.setBackgroundColor(myApplication.getResources().getColor(R.color.skyblue));
                    img2.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(1).getString("operationDate") != null) {
                        date2.setText(logArray.getJSONObject(1).getString("operationDate"));
                    }
                    break;
                // For example, 3 logs light img1 to img3, colour view1 and view2 skyblue, and fill
                // date1 to date3. img4, view3 and date4 stay as reset above.
                case 3:
                    img1.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(0).getString("operationDate") != null) {
                        date1.setText(logArray.getJSONObject(0).getString("operationDate"));
                    }
                    view1.setBackgroundColor(myApplication.getResources().getColor(R.color.skyblue));
                    img2.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(1).getString("operationDate") != null) {
                        date2.setText(logArray.getJSONObject(1).getString("operationDate"));
                    }
                    view2.setBackgroundColor(myApplication.getResources().getColor(R.color.skyblue));
                    img3.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(2).getString("operationDate") != null) {
                        date3.setText(logArray.getJSONObject(2).getString("operationDate"));
                    }
                    break;
                // Four logs light every circle and connector and fill all four dates. Each case
                // repeats the steps of the smaller ones, so a new step needs its circle, connector
                // and date added to every larger case.
                case 4:
                    img1.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(0).getString("operationDate") != null) {
                        date1.setText(logArray.getJSONObject(0).getString("operationDate"));
                    }
                    view1.setBackgroundColor(myApplication.getResources().getColor(R.color.skyblue));
                    img2.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(1).getString("operationDate") != null) {
                        date2.setText(logArray.getJSONObject(1).getString("operationDate"));
                    }
                    view2.setBackgroundColor(myApplication.getResources().getColor(R.color.skyblue));
                    img3.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(2).getString("operationDate") != null) {
                        date3.setText(logArray.getJSONObject(2).getString("operationDate"));
                    }
                    view3.setBackgroundColor(myApplication.getResources().getColor(R.color.skyblue));
                    img4.setBackground(myApplication.getResources().getDrawable(R.drawable.circle3));
                    if (logArray.getJSONObject(3).getString("operationDate") != null) {
                        date4.setText(logArray.getJSONObject(3).getString("operationDate"));
                    }
                    break;
            }
        }
        return view;
    }
}
