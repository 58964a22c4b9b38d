/*
 * Signs in over two chained HTTP calls: a POST to the login URL returns the tokens, then a GET to
 * the user-info URL with that token as a bearer header returns the profile. Only when both succeed
 * are the token, user, job, status and city stored in MyApplication and a SendEvents with code
 * 1000 posted. The shared Handler turns any refusal or failure at either step into a SendEvents
 * with code 1001 and a message, so callers learn results only through EventBus.
 */
package com.talvovio.aijiawang.broker.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.model.AccessToken;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.model.User;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import de.greenrobot.event.EventBus;

/**
 * 登录: POST 登录地址取得令牌, 再带 Bearer 令牌取用户信息, 存入 MyApplication。
 * 成功发 SendEvents 1000, 失败发 1001 和原因。
 */
public class LoginAccessTokenServiceImp implements LoginAccessTokenService {
    /**
     * Receives the session state only after both calls have succeeded.
     */
    private MyApplication myApplication;

    public LoginAccessTokenServiceImp(MyApplication myApplication) {
        this.myApplication = myApplication;
    }

    @Override
    public void loginAccessToken(String manufacturer, String model, String apiLevel, String deviceName, String appVersion,
                                 String loginUrl, String userName, String passWord, String cityName, final String userInfoUrl) {
        RequestParams params = new RequestParams();
        params.put("phoneNo", userName);
        params.put("password", passWord);
        params.put("manufacturer", manufacturer);
        params.put("model", model);
        params.put("apiLevel", apiLevel);
        params.put("deviceName", deviceName);
        params.put("appVersion", appVersion);
        params.put("cityName", cityName);
        // A new client per request; the Handler subclass below receives this reply only when
        // "result" is "success".
        new AsyncHttpClient().post(loginUrl, params, new Handler() {
            @Override
            void onResult(JSONObject json) {
                // Final so the nested handler can capture it; it is stored only after the user
                // info has arrived.
                final AccessToken token = new AccessToken(json.getString("accessToken"), json.getString("refreshToken"), json.getString("expiration"));
                AsyncHttpClient client = new AsyncHttpClient();
                client.addHeader("Authorization", "Bearer " + token.getAccessToken());
                // The user-info request reuses the fresh token, not any token MyApplication may
                // already hold.
                client.get(userInfoUrl, new Handler() {
                    @Override
                    void onResult(JSONObject info) {
                        User user = new User();
                        user.setId(info.getString("id"));
                        user.setPhoneNo(info.getString("phoneNo"));
                        user.setName(info.getString("name"));
                        user.setHeadImage(info.getString("headImage"));
                        user.setbusinessCardImg(info.getString("businessCardImg"));
                        user.setidCardImg(info.getString("idCardImg"));
                        // Token and user are written together here, so a failure in the second
                        // call leaves the earlier session state untouched.
                        myApplication.setAccessToken(token);
                        myApplication.setUser(user);
                        myApplication.setJob(info.getString("job"));
                        myApplication.setUserStatu(info.getString("status"));
                        String cityId = info.getString("cityId");
                        // A null or empty cityId becomes "0", the same value MyApplication starts
                        // with, so "0" means no city in both cases.
                        myApplication.setCityId(cityId == null || cityId.isEmpty() ? "0" : cityId);
                        myApplication.setCityName(info.getString("cityName"));
                        EventBus.getDefault().post(new SendEvents("登录成功", 1000));
                    }
                });
            }
        });
    }

    /** 服务器回答 result=success 时交给 onResult, 否则发出失败原因 */
    abstract static class Handler extends AsyncHttpResponseHandler {
        /**
         * Called only for replies whose "result" equals "success"; the comparison is written so a
         * missing result counts as a refusal.
         */
        abstract void onResult(JSONObject json);

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            JSONObject json = JSON.parseObject(new String(responseBody));
            if ("success".equals(json.getString("result"))) {
                onResult(json);
            } else {
                // The server's "msg" becomes the failure text.
                EventBus.getDefault().post(new SendEvents(json.getString("msg"), 1001));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Status 401 gives the session-expired text; every other failure, including no
            // response, gives the generic network text.
            EventBus.getDefault().post(new SendEvents(statusCode == 401 ? "登录已失效, 请重新登录" : "网络错误,请稍后再试", 1001));
        }
    }
}
