/*
 * Shows one customer's details to a broker: on creation it puts an order fragment in the content
 * area, then fetches the customer record by id with a bearer token and fills the name, level,
 * phone and remark views. The response is spread over several bundles: the incoming extras gain
 * the pushed-project list and a remaining count for the order fragment, bundle2 carries the raw
 * data for editing, followBundle carries name, sex and phone for follow-up, and bundle3 carries
 * the follow history for the history fragment. Two tabs swap the fragments by hiding and showing,
 * not replacing. Child screens share one request code, and a result of 996 hands this class and
 * the same extras to startAndFinshActivity.
 */
package com.talvovio.aijiawang.broker.activity.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.activity.project.AddRcmdProjectActivity;
import com.talvovio.aijiawang.broker.adapter.ShowRcmdPjtAdapter;
import com.talvovio.aijiawang.broker.fragment.customers.CustomerHistory;
import com.talvovio.aijiawang.broker.fragment.customers.CustomerOrder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class CustomerDetailsActivity extends BaseActivity {

    private Button back;
    private TextView customerName;
    private TextView customerLevel;
    private TextView customerTel;
    private TextView fastFollow;
    private TextView fastRecmd;
    private TextView reMark;
    /**
     * Extras from the launching intent; must hold "customerId", and is later extended with
     * activeCount, logArray and FromAdd before going to the order fragment and the recommend
     * screen.
     */
    private Bundle bundle;
    /**
     * Stays null until the detail request succeeds, so tapping edit earlier passes null to the
     * edit screen.
     */
    private Bundle bundle2;
    /**
     * Created in init and handed to the history fragment on its first show; gets "followInfo" only
     * in the success callback.
     */
    private Bundle bundle3;
    private Bundle followBundle;

    /**
     * Fragment currently visible in R.id.content; switchContent hides it and then records the new
     * one here.
     */
    private Fragment contentfFragment;
    private LinearLayout orderLinear,historyLinear;
    private ImageView edit;

    private ShowRcmdPjtAdapter showRcmdPjtAdapter;
    /**
     * Request code used for all three child screens; onActivityResult acts only when it comes back
     * with result code 996.
     */
    private static final int msg_showRcmdProject = 998;
    private int rcmdProCount = 0;
    private List<Fragment> fragments;
    private CustomerOrder orderFragment;
    private CustomerHistory historyFragemnt;

    /**
     * Holds the raw number even when the view shows it masked, and that raw value is what
     * follow-up receives.
     */
    private String tel = null;
    private String name = null;
    /**
     * Defaults to "male" and keeps that value when the response has no gender.
     */
    private String sex = "male";
    private Boolean Ex1off = true;
    private Boolean Ex2off = true;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_details);

        init();
        OnClick();
    }

    /**
     * Uses replace for the first fragment and records it as current, so the first tab switch has
     * something to hide.
     */
    private void setDefaultFragment ()
    {
        orderFragment = new CustomerOrder();
        getSupportFragmentManager().beginTransaction().replace(R.id.content, orderFragment, "showFragment").commit();
        contentfFragment = orderFragment;
    }

    public void showHome()
    {
        if(orderFragment == null)
        {
            orderFragment = new CustomerOrder();
        }
        switchContent(contentfFragment, orderFragment);
    }

    /**
     * Builds the history fragment lazily on the first tap and gives it bundle3 once; later taps
     * reuse the same instance.
     */
    public void showXiaoKong()
    {
        if(historyFragemnt == null)
        {
            historyFragemnt = new CustomerHistory();
            historyFragemnt.setBundle(bundle3);
        }
        switchContent(contentfFragment, historyFragemnt);

    }

    /**
     * Does nothing when the target is already shown, so repeated taps on one tab add no
     * transaction. A fragment not yet added is added under tag "fragmentShow"; after that it is
     * only hidden and shown, so its views and state survive tab switches.
     */
    public void switchContent (Fragment from, Fragment to)
    {
        if (from != to)
        {
            contentfFragment = to;
            if (!to.isAdded())
            {
                getSupportFragmentManager().beginTransaction().hide(from).add(R.id.content, to, "fragmentShow").commit();
            }
            else
            {
                getSupportFragmentManager().beginTransaction().hide(from).show(to).commit();
            }
        }
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == msg_showRcmdProject && resultCode == 996)
        {
            startAndFinshActivity(CustomerDetailsActivity.class, bundle);
        }
    }

    /**
     * The order matters: the extras must be read before getBasic builds its URL from customerId,
     * and setDefaultFragment must run before getBasic so orderFragment exists when the callback
     * calls setBundle on it.
     */
    private void init ()
    {
        historyLinear = (LinearLayout)findViewById(R.id.historyLinear);
        orderLinear = (LinearLayout)findViewById(R.id.orderLinear);

        edit = (ImageView)findViewById(R.id.edit);
        back = (Button) findViewById(R.id.back);
        customerName = (TextView) findViewById(R.id.customerName);
        customerLevel =(TextView) findViewById(R.id.customerLevel);
        customerTel = (TextView) findViewById(R.id.customerTel);
        fastRecmd = (TextView) findViewById(R.id.fastRecmd);
        reMark = (TextView) findViewById(R.id.reMark);
        fastFollow = (TextView)findViewById(R.id.fastFollow);

        bundle = getIntent().getExtras();
        bundle3 = new Bundle();
        followBundle = new Bundle();
        setDefaultFragment();
        getBasic();

    }


    /**
     * The URL is the CustomerDetailById string resource with the customer id appended directly, so
     * an id of 42 is added to the end as "42". The handler runs later, after init has returned.
     */
    private void getBasic()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "Bearer " +myApplication.getAccessToken().getAccessToken());
        String urlString = getResources().getString(R.string.CustomerDetailById) + bundle.getString("customerId");
        client.get(urlString, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody)
            {
                //需要TOKEN的接口
                JSONObject jsonObject = JSON.parseObject(new String(responseBody));
                System.out.println("jsonObject: " + jsonObject);
                // Only a "result" of "success" fills the views; any other value shows the server's
                // "msg" in a toast.
                if(jsonObject.getString("result").equals("success"))
                {
                    System.out.println("客户详情： " + jsonObject);
                    JSONObject jsonObject2 = jsonObject.getJSONObject("data");

                    // Carries the whole data object as JSON text plus the "bianji" flag set to
                    // true for the edit screen.
                    bundle2 = new Bundle();
                    bundle2.putString("Data", jsonObject2.toJSONString());
                    bundle2.putBoolean("bianji", true);

                    if(jsonObject2.getString("customerName") != null)
                    {
                        // The plain name, followed by its title when the gender is known.
                        customerName.setText(jsonObject2.getString("customerName"));
                        // A true gender adds 先生 and sets sex to male, false adds 女士 and sets
                        // female, and a missing gender leaves the plain name and the current sex.
                        if(jsonObject2.getBoolean("gender") != null)
                        {
                            if(jsonObject2.getBoolean("gender"))
                            {
                                customerName.setText(jsonObject2.getString("customerName")+"先生");
                                sex = "male";
                            }
                            else
                            {
                                customerName.setText(jsonObject2.getString("customerName")+"女士");
                                sex = "female";
                            }
                        }
                        name = jsonObject2.getString("customerName");
                        followBundle.putString("name", jsonObject2.getString("customerName"));
                        followBundle.putString("sex",sex);

                    }
                    // Added whether or not a name was returned, so follow-up always receives the
                    // id.
                    followBundle.putString("customerId", bundle.getString("customerId"));
                    // The level is read under the key "customerLeve" exactly as spelled.
                    if(jsonObject2.getString("customerLeve") != null)
                    {
                        customerLevel.setText(jsonObject2.getString("customerLeve"));
                    }
                    if(jsonObject2.getString("phoneNo") != null)
                    {
                        customerTel.setText(jsonObject2.getString("phoneNo"));
                        tel = jsonObject2.getString("phoneNo");
                        // Masking needs "visible" to be present, non-empty and false; when the key
                        // is missing the full number is shown.
                        if(jsonObject2.getString("visible") != null && !"".equals(jsonObject2.getString("visible"))){
                            if (!jsonObject2.getBooleanValue("visible")) {
                                // Masks the middle of the number by keeping the first three
                                // characters and everything from index 7 on, so 13812345678 shows
                                // as 138****5678, and a shorter number such as 10086 as 100****.
                                customerTel.setText(tel.substring(0,Math.min(3, tel.length())) + "****" + tel.substring(Math.min(7, tel.length())));
                            }
                        }
                        // getBooleanValue yields false for a missing key, so follow-up gets
                        // visible=false even when the number was shown in full.
                        followBundle.putBoolean("visible" , jsonObject2.getBooleanValue("visible"));
                        followBundle.putString("tel", tel);
                    }

                    if(jsonObject2.getString("remark") != null)
                    {
                        reMark.setText(jsonObject2.getString("remark"));
                    }

                    JSONArray followArray = jsonObject2.getJSONArray("followInfo");
                    // Assumes pushedProjectInfo is present; both this line and the next
                    // dereference it directly.
                    JSONArray logArray = jsonObject2.getJSONObject("pushedProjectInfo").getJSONArray("projects");
                    if (jsonObject2.getJSONObject("pushedProjectInfo").getString("activeProjectCount") != null){
                        // Stores how many of five slots remain, so 3 active projects give an
                        // activeCount of 2.
                        bundle.putInt("activeCount", 5 - jsonObject2.getJSONObject("pushedProjectInfo").getIntValue("activeProjectCount"));
                    }
                    System.out.println("推荐楼盘（客户detail）：" + logArray);
                    bundle.putString("logArray", logArray.toJSONString());
                    // Hands the order fragment the same extras object, now holding logArray and
                    // activeCount.
                    orderFragment.setBundle(bundle);




                    bundle3.putString("followInfo" , followArray.toJSONString());
                }
                else
                {
                    toast("获取客户详情失败: " + jsonObject.getString("msg"));
                }
            }
            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                if(statusCode == 401)
                {
                    toast("连接已失效，请重新登录");
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("passWord",null);
                    editor.commit();
                    Intent intent = new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else
                {
                    toast("网络异常");
                }
            }
        });
    }



    private void OnClick(){
        fastRecmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only users whose status is "PASS" may recommend; FromAdd is set to false before
                // the extras go to the recommend screen.
                if (myApplication.getUserStatu().equals("PASS")){
                    bundle.putBoolean("FromAdd" , false);
                    startActivityForResult(AddRcmdProjectActivity.class, bundle, msg_showRcmdProject);
                }else {
                    toast("您的用户尚未认证，无法进行该操作");
                }
            }
        });
        orderLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected tab turns greenblue and the other turns skyblue before the fragment
                // is switched.
                orderLinear.setBackground(getResources().getDrawable(R.color.greenblue));
                historyLinear.setBackground(getResources().getDrawable(R.color.skyblue));
                showHome();
            }
        });
        historyLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyLinear.setBackground(getResources().getDrawable(R.color.greenblue));
                orderLinear.setBackground(getResources().getDrawable(R.color.skyblue));
                showXiaoKong();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the edit screen with the detail data gathered by getBasic.
                startActivityForResult(AddBuilderActivity.class, bundle2, msg_showRcmdProject);
            }
        });
        fastFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches follow-up with the name, sex, id, phone and visibility gathered by
                // getBasic.
                startActivityForResult(FollowUp2Activity.class, followBundle, msg_showRcmdProject);
            }
        });
    }
}
