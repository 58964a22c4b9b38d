/*
 * Thin wrapper over the xUtils HTTP client for multipart uploads.
 */
package com.talvovio.aijiawang.broker.util;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.Map;

/**
 * xUtils 网络请求
 */
public class XUtil {
    /** 上传文件: multipart POST, 表单字段加文件(字段名 file) */
    public static <T> Callback.Cancelable UpLoadFile(String url, Map<String, Object> params, MyCallBack<T> callback, File file) {
        RequestParams requestParams = new RequestParams(url);
        requestParams.setMultipart(true);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Every value is sent as text via String.valueOf, so a null value is sent as the text
            // "null".
            requestParams.addBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        requestParams.addBodyParameter("file", file);
        // Returns the xUtils handle so the caller can cancel the upload; results go to the given
        // callback.
        return x.http().post(requestParams, callback);
    }
}
