/*
 * Empty implementation of every xUtils CommonCallback method, so callers such as
 * XUtil.UpLoadFile's users override only what they need.
 */
package com.talvovio.aijiawang.broker.util;

import org.xutils.common.Callback;

/**
 * xUtils 请求回调, 按需覆盖
 */
public class MyCallBack<T> implements Callback.CommonCallback<T> {
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
    }

    @Override
    public void onCancelled(CancelledException cex) {
    }

    @Override
    public void onFinished() {
    }
}
