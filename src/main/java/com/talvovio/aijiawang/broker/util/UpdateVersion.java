/*
 * Checks the version-info endpoint and, when the server's versionCode is higher than the installed
 * one, shows a dialog with the version name and notes whose update button opens the server's URL.
 * Failures, refusals and an equal or older version all end silently.
 */
package com.talvovio.aijiawang.broker.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * 版本更新: 服务器上的最新版本比已安装的新时, 弹出更新说明, 点"更新"打开下载地址
 */
public class UpdateVersion {
    /**
     * Must be a context that can show dialogs, since the dialog is built on it.
     */
    private Context context;

    public UpdateVersion(Context context) {
        this.context = context;
    }

    /** @param type 1: 启动时自动检查, 已是最新时不提示 */
    public void checkUpdate(int type) {
        new AsyncHttpClient().get(context.getString(R.string.getVersion), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                final JSONObject json = JSON.parseObject(new String(responseBody));
                try {
                    // Looking up the package's own info can throw; the catch then drops the check
                    // without a dialog.
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // Example: installed 12 and server 13 shows the dialog; server 12 or lower
                    // returns.
                    if (!"success".equals(json.getString("result")) || json.getIntValue("versionCode") <= installed) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                new AlertDialog.Builder(context).setTitle("发现新版本 " + json.getString("versionName"))
                        .setMessage(json.getString("notes"))
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The URL opens through an ACTION_VIEW intent, so a browser or
                                // another app that handles it does the download.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("url"))));
                            }
                        }).setNegativeButton("以后再说", null).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
