/*
 * Recommended-projects tab of a customer's detail screen: setBundle parses the "logArray" JSON
 * text and hands it to CustomerOrderListAdapter as the list's adapter.
 */
package com.talvovio.aijiawang.broker.fragment.customers;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.alibaba.fastjson.JSON;
import com.talvovio.aijiawang.broker.adapter.CustomerOrderListAdapter;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;

/**
 * 客户详情：推荐楼盘页，列出 logArray 里的推荐项目及其进度
 */
public class CustomerOrder extends ListFragment {

    /**
     * The fragment must already be attached, because getActivity() supplies the application for
     * the adapter.
     */
    public void setBundle(Bundle bundle) {
        setListAdapter(new CustomerOrderListAdapter((MyApplication) getActivity().getApplication(),
                JSON.parseArray(bundle.getString("logArray"))));
    }
}
