/*
 * Shows the broker's commissions in a pull-to-refresh list, loaded page by page from the
 * commissionList endpoint with a bearer token and filtered by a commission type chosen from a
 * popup. onCreateView inflates the layout, binds views in init, sets list labels in initList,
 * wires the selector in onClick, then loads type 0. getCommision restarts at page zero, rebuilds
 * the adapter over a fresh jsonArray and installs the refresh listener, while add appends later
 * pages to that same array. A touch listener registered with the host MainActivity closes an open
 * popup and is unregistered in onDestroyView.
 */
package com.talvovio.aijiawang.broker.fragment.activity2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.customer.CustomerProjectActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.adapter.CommisionListAdapter;
import com.talvovio.aijiawang.broker.fragment.BaseFragment;
import com.talvovio.aijiawang.broker.model.Page;
import com.talvovio.aijiawang.broker.util.DensityUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * The ViewPager page-change callbacks are implemented with empty bodies, so pager events have no
 * effect here.
 */
public class CommissionFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    View view;
    private ImageView upanddown;
    private PullToRefreshListView commisionList;
    private CommisionListAdapter commisionListAdapter;
    private PopupWindow popupWindowComm;
    private View popuComm;
    private TextView all, nopay,payed,commision,totalBonus;
    /**
     * Holds the rows of the current filter: getCommision replaces it on each first-page load, and
     * add appends further pages to it before notifying the adapter built from it.
     */
    JSONArray jsonArray;
    private RelativeLayout selectRela; // 选择佣金状态

    /**
     * Sent as the request's length, so each request asks for ten rows.
     */
    private int pageSize = 10;
    /**
     * Shared paging state: getCommision resets its index, pull-up advances it, and its total comes
     * from the first-page response.
     */
    private Page page = new Page();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_activity_comission, container, false);

        ((MainActivity)getActivity()).registerMyTouchListener(mTouchListener);

        // init must run first, since initList, onClick and the response handlers all use the views
        // it looks up.
        init();
        initList();
        onClick();

        // Type 0 matches the all option, so the first load shows every commission.
        getCommision(0);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity)getActivity()).unRegisterMyTouchListener(mTouchListener);
    }

    /**
     * Runs for the first page and for every filter change; the status parameter is captured by the
     * refresh listener installed on success, so later pulls keep using the last chosen type.
     */
    private void getCommision(final int status) {
        page.setpageIndex(0);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
        String url = myApplication.getResources().getString(R.string.commissionList);
        RequestParams requestParams = new RequestParams();
        // The popup's choice travels as commissionType; status is sent as 0 on every request.
        requestParams.put("status", 0);
        requestParams.put("start", page.getStart());
        requestParams.put("length", pageSize);
        requestParams.put("commissionType",status);
        httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                JSONObject jsonObject = JSON.parseObject(new String(bytes));
                System.out.println("佣金：  " + jsonObject);
                if ("success".equals(jsonObject.getString("result"))) {

                    // totalBonus is updated only when the response carries totalAmount; otherwise
                    // it keeps its earlier text.
                    if(jsonObject.getString("totalAmount")!=null){
                        totalBonus.setText(jsonObject.getString("totalAmount"));
                    }

                    // This total drives page.getTotalPage, which the pull-up handler checks before
                    // loading more.
                    page.setTotal(jsonObject.getIntValue("total")); //总条数
                    jsonArray = jsonObject.getJSONArray("data");
                    commisionListAdapter = new CommisionListAdapter(jsonArray, myApplication);
                    commisionList.setAdapter(commisionListAdapter);

                    // A new listener replaces the previous one on each successful load, so its
                    // captured status always matches the current filter.
                    commisionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                        //下拉刷新
                        @Override
                        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                            // Pull-down reloads from page zero; FinishRefresh ends the spinner
                            // after two seconds whether or not the reply has arrived.
                            getCommision(status);
                            new FinishRefresh().execute();
                        }

                        //上拉加载更多
                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

                            // The index is advanced before the check; if getTotalPage gave 3,
                            // pulls move it to 1, 2 and 3 and each loads, while a fourth makes 4 >
                            // 3, so no request is sent and the end label is shown.
                            page.setpageIndex(page.getpageIndex() + 1);
                            if (page.getpageIndex() > page.getTotalPage()) {
                                commisionList.getLoadingLayoutProxy(false, true).setRefreshingLabel("没有更多的项目了");
                            } else {
                                add(status);
                            }
                            new FinishRefresh().execute();
                        }
                    });
                } else {
                    toast("获取佣金列表失败: " + jsonObject.getString("msg"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 means the token was rejected: writing null for passWord removes the saved
                // password, and login opens in a cleared task so back navigation cannot return
                // here.
                if (i == 401) {
                    toast("连接已失效，请重新登录");
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("passWord", null);
                    editor.commit();

                    Intent intent = new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                } else {
                    toast("网络异常");
                }
            }
        });
    }

    /**
     * Fetches the page selected by the current page state without resetting it, and appends the
     * rows instead of rebuilding the adapter.
     */
    private void add(final int status) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
        String url = myApplication.getResources().getString(R.string.commissionList);
        RequestParams requestParams = new RequestParams();
        requestParams.put("status", 0);
        requestParams.put("start", page.getStart());
        requestParams.put("length", pageSize);
        requestParams.put("commissionType", status);
        httpClient.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                System.out.println("add:  " + new String(bytes));
                JSONObject jsonObject = JSON.parseObject(new String(bytes));
                if (jsonObject.getString("result").equals("success")) {
                    jsonArray.addAll(jsonObject.getJSONArray("data"));
                    commisionListAdapter.notifyDataSetChanged();
                } else {
                    toast(jsonObject.getString("msg"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                toast("网络异常");
            }
        });
    }

    /**
     * Sleeps two seconds off the UI thread, then onPostExecute runs on the UI thread to close the
     * list's refresh indicator; an interrupt just shortens the wait.
     */
    private class FinishRefresh extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            return  null;
        }

        @Override
        protected void onPostExecute(Void result) {
            commisionList.onRefreshComplete();
        }
    }

    /**
     * Each tap on selectRela inflates a fresh popup view and PopupWindow; each option closes it,
     * restores the down arrow, shows the chosen label and reloads with type 0, 1 or 2.
     */
    private void onClick() {
        selectRela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                popuComm = View.inflate(myApplication, R.layout.popupwindow_commision_status, null);
                all = (TextView) popuComm.findViewById(R.id.all);
                nopay = (TextView) popuComm.findViewById(R.id.nopay);
                payed = (TextView) popuComm.findViewById(R.id.payed);

                // arrow6 marks the popup as open; every path that closes it sets arrow5 back.
                upanddown.setBackground(getResources().getDrawable(R.drawable.arrow6));

                // A transparent ColorDrawable background is set so the popup has a background
                // drawable without showing a visible one.
                popupWindowComm = new PopupWindow(popuComm, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);              popupWindowComm.setBackgroundDrawable(new ColorDrawable(0));
                int[] location = new int[2];
                selectRela.getLocationInWindow(location);
                // Places the popup at selectRela's window position, shifted 25dp down so it opens
                // just below the selector.
                popupWindowComm.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + DensityUtil.dip2px(myApplication, 25));

                // Scales from half to full size pivoting on the left edge at mid-height while
                // fading from half to full opacity, both over 200 ms.
                ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
                sa.setDuration(200);
                AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
                aa.setDuration(200);
                AnimationSet set = new AnimationSet(false);
                set.addAnimation(aa);
                set.addAnimation(sa);
                popuComm.startAnimation(set);

                all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindowComm.dismiss();
                        // Clearing the field lets the touch listener's null check skip an already
                        // closed popup.
                        popupWindowComm = null;
                        upanddown.setBackground(getResources().getDrawable(R.drawable.arrow5));
                        commision.setText(all.getText().toString());
                        getCommision(0);
                    }
                });

                nopay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindowComm.dismiss();
                        popupWindowComm = null;
                        upanddown.setBackground(getResources().getDrawable(R.drawable.arrow5));
                        commision.setText(nopay.getText().toString());
                        getCommision(1);
                    }
                });

                payed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        upanddown.setBackground(getResources().getDrawable(R.drawable.arrow5));
                        popupWindowComm.dismiss();
                        popupWindowComm = null;
                        commision.setText(payed.getText().toString());
                        getCommision(2);
                    }
                });
            }
        });
    }

    private void init() {

        selectRela = (RelativeLayout) view.findViewById(R.id.selectRela);
        commision = (TextView) view.findViewById(R.id.commision); //显示当前选中的佣金状态
        totalBonus = (TextView) view.findViewById(R.id.totalBonus);

        commisionList = (PullToRefreshListView) view.findViewById(R.id.commisionList);
        upanddown = (ImageView) view.findViewById(R.id.upanddown); //控制箭头向上还是向下

        commisionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                System.out.println("Fragment: " + i);
                // Positions from the list count its header row, so one is subtracted: tapping the
                // first data row gives i = 1 and reads adapter item 0.
                JSONObject jsonObject = (JSONObject) commisionListAdapter.getItem(i -1);
                Bundle bundle = new Bundle();
                bundle.putString("customerId",jsonObject.getString("customerId"));
                bundle.putString("projectId",jsonObject.getString("projectId"));
                // The tapped row's customerId and projectId are passed on so the next screen can
                // show that customer's project.
                startActivity(CustomerProjectActivity.class, bundle);
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    private void initList() {
        // BOTH enables pull-down refresh and pull-up loading; proxy (false, true) sets the bottom
        // labels and (true, false) the top ones.
        commisionList.setMode(PullToRefreshBase.Mode.BOTH);
        commisionList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
        commisionList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开加载更多");
        commisionList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");

        commisionList.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
        commisionList.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新");
        commisionList.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
    }

    /**
     * Runs for touches MainActivity reports; it only acts while the popup is showing, closing it
     * and resetting the arrow.
     */
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (popupWindowComm != null && popupWindowComm.isShowing()) {
                popupWindowComm.dismiss();
                popupWindowComm = null;
                upanddown.setBackground(getResources().getDrawable(R.drawable.arrow5));
            }
        }
    };
}
