/*
 * Shows recommendable projects as checkable rows. Each row's selection flag "isSelect" lives in
 * its own JSON object, and the count of selected rows is shown in the chosed TextView. Checking a
 * row posts an event, raises the count and fetches that project's counsellors with a bearer token.
 * On success it opens a picker: entry 0 clears the row's "counsellor" value, and any other entry
 * stores the chosen counsellor's id there. Unchecking lowers the count and sets isSelect false.
 * Rows flagged choosedByOthers hide the checkbox and show the server's reason instead.
 */
package com.talvovio.aijiawang.broker.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;

public class AddRcmdPrjctAdapter extends BaseAdapter {
    private JSONArray jsonArray;
    /**
     * Starting number of selected rows, given by the caller. Each check adds one, each uncheck
     * subtracts one, and the value is written to chosed after every change.
     */
    private int count;
    private TextView chosed;
    private MyApplication myApplication;
    private OptionsPopupWindow pwOptions;
    private String projectId;
    private Context context;
    /**
     * Labels for the counsellor picker, rebuilt on each successful fetch so that label n matches
     * counserArray element n - 1.
     */
    private ArrayList<String> counserList;
    private JSONObject itemobject;

    public AddRcmdPrjctAdapter(JSONArray jsonArray, MyApplication myApplication, int count, TextView chosed, Context context) {
        this.jsonArray = jsonArray;
        this.myApplication = myApplication;
        this.count = count;
        this.chosed = chosed;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array gives an empty list rather than throwing.
        return (jsonArray == null) ? 0 : jsonArray.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            // A recycled row is reused as it is, so the visibility resets further down put the
            // checkbox, tip and dismiss icon back to their defaults before this row's flags apply.
            view = View.inflate(myApplication, R.layout.item_add_rcmdprjct, null);
        }
        final JSONObject jsonObject = jsonArray.getJSONObject(position);
        final CheckBox check = (CheckBox) view.findViewById(R.id.check);
        final TextView name = (TextView) view.findViewById(R.id.name);
        final TextView commison = (TextView) view.findViewById(R.id.commison);
        final TextView houseStyle = (TextView) view.findViewById(R.id.houseStyle);
        final TextView price = (TextView) view.findViewById(R.id.price);
        final TextView tip = (TextView) view.findViewById(R.id.tip);
        final ImageView dismiss = (ImageView) view.findViewById(R.id.dismiss);

        // The listener is detached before setChecked so that restoring the saved state on a
        // recycled row does not run the previous row's listener, which would change count and send
        // a request.
        check.setOnCheckedChangeListener(null);
        if (jsonObject.getBooleanValue("isSelect")) {
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }
        if (jsonObject.getString("projectName") != null) {
            name.setText(jsonObject.getString("projectName"));
        }

        if (jsonObject.getString("totalBonus") != null) {
            commison.setText(jsonObject.getString("totalBonus"));
        }

        if (jsonObject.getString("characters") != null) {
            houseStyle.setText(jsonObject.getString("characters"));
        }

        if (jsonObject.getString("price") != null) {
            // The price gets a per-square-metre suffix, so "12000" is shown as "12000元/㎡".
            price.setText(jsonObject.getString("price") + "元/㎡");
        }

        check.setVisibility(View.VISIBLE);
        tip.setVisibility(View.GONE);
        dismiss.setVisibility(View.GONE);
        // A missing or empty value leaves the row checkable. Only a true value hides the checkbox,
        // and INVISIBLE keeps its space so the layout does not shift. The tip and dismiss icon are
        // then shown.
        if (jsonObject.getString("choosedByOthers") != null) {
            if (!"".equals(jsonObject.getString("choosedByOthers"))) {
                if (jsonObject.getBooleanValue("choosedByOthers")) {
                    check.setVisibility(View.INVISIBLE);
                    check.setFocusable(false);
                    tip.setVisibility(View.VISIBLE);
                    dismiss.setVisibility(View.VISIBLE);

                    if (jsonObject.getString("unChooseReason") != null) {
                        tip.setText(jsonObject.getString("unChooseReason"));
                    }
                }
            }
        }
        // A final copy of the row view, used as the anchor for the popup inside the callbacks
        // below.
        final View view1 = view;
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The row object, not the checkbox, holds the selection, so recycled views and
                // later readers of jsonArray see the current state.
                jsonObject.remove("isSelect");
                if (isChecked) {
                    // Event 1072 is posted before the request. Event 1073 follows only when the
                    // response reports success or when the request fails.
                    EventBus.getDefault().post(new SendEvents("qwer", 1072));
                    count++;
                    jsonObject.put("isSelect", true);


                    AsyncHttpClient client = new AsyncHttpClient();
                    // The header carries the access token held by MyApplication, in the form
                    // "Bearer <token>".
                    client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
                    // The URL is the counselorList string resource with this project's id
                    // appended.
                    String urlString = myApplication.getResources().getString(R.string.counselorList) + jsonObject.getString("id");

                    client.get(urlString, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            JSONObject contentObject = JSON.parseObject(new String(responseBody));
                            System.out.println("顾问列表：" + contentObject);
                            // Any result other than "success" shows the server's msg as a toast,
                            // and no picker opens.
                            if (contentObject.getString("result").equals("success")) {
                                EventBus.getDefault().post(new SendEvents("qwer", 1073));
                                final JSONArray counserArray = contentObject.getJSONArray("list");
                                if (counserArray != null && counserArray.size() != 0) {
                                    // The option list is rebuilt on every tick. Entry 0 is fixed,
                                    // and only non-null names follow it; nameless counsellors leave
                                    // the array, so entry n stays its element n - 1.
                                    counserList = new ArrayList<String>();
                                    counserList.add("随机分配");
                                    itemobject = new JSONObject();
                                    for (int i = 0; i < counserArray.size(); i++) {
                                        itemobject = counserArray.getJSONObject(i);
                                        if (itemobject.getString("name") != null) {
                                            counserList.add(itemobject.getString("name"));
                                        } else {
                                            // Decrementing i after a removal makes the loop look
                                            // next at the element that slid into slot i. For
                                            // example, names [A, null, B] lose index 1, B moves to
                                            // index 1 and is still added, giving the labels [随机分配,
                                            // A, B].
                                            counserArray.remove(i--);
                                        }
                                    }
                                    // A new popup is built for each successful fetch and shown at
                                    // the bottom of the window, anchored on this row.
                                    pwOptions = new OptionsPopupWindow(context);
                                    pwOptions.setPicker(counserList);
                                    pwOptions.setTimeChoice("置业顾问");
                                    pwOptions.showAtLocation(view1, Gravity.BOTTOM, 0, 0);
                                    // The picker opens on entry 0.
                                    pwOptions.setSelectOptions(0);

                                    pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

                                        @Override
                                        public void onOptionsSelect(int options1, int option2, int options3) {
                                            // option 0 is random assignment, the counsellors follow it
                                            if (options1 != 0) {
                                                // Picking entry 0 removes any "counsellor" id already
                                                // on the row.
                                                Toast.makeText(myApplication, "选择成功：" + counserArray.getJSONObject(options1 - 1).getString("name"), Toast.LENGTH_SHORT).show();
                                                jsonObject.remove("counsellor");
                                                // Only the counsellor's id is stored on the row; the
                                                // name is used just for the toast. For example,
                                                // options1 = 2 reads counserArray element 1.
                                                jsonObject.put("counsellor", counserArray.getJSONObject(options1 - 1).getString("id"));
                                            } else {
                                                jsonObject.remove("counsellor");
                                            }
                                        }
                                    });


                                } else {
                                    // An empty or missing list opens no picker, and the row stays
                                    // checked and counted.
                                    Toast.makeText(myApplication, "该项目无推荐销售顾问", Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                Toast.makeText(myApplication, contentObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            // On failure 1073 is still posted, and the row stays selected with no
                            // counsellor set.
                            EventBus.getDefault().post(new SendEvents("qwer", 1073));
                            Toast.makeText(myApplication, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Unchecking does not touch "counsellor", so an id chosen earlier stays on the
                    // object.
                    count--;
                    jsonObject.put("isSelect", false);
                }
                // Appending "" makes a String. Passing the int alone would call the setText
                // overload that takes a resource id.
                chosed.setText(count + "");
            }
        });


        return view;
    }

}
