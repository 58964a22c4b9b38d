/*
 * Plain dialog whose only content is an indeterminate ProgressBar.
 */
package com.talvovio.aijiawang.broker.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中的转圈对话框
 */
public class ZProgressHUD extends Dialog {

    public ZProgressHUD(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }

    public static ZProgressHUD getInstance(Context context) {
        // Makes a new dialog on each call; no instance is shared.
        return new ZProgressHUD(context);
    }
}
