/*
 * Contract for signing in: device details and credentials go to loginUrl, then the user profile is
 * fetched from userInfoUrl; the outcome is reported asynchronously.
 */
package com.talvovio.aijiawang.broker.service;

/**
 * 登录并获取令牌和用户信息, 结果以 SendEvents 发出(1000 成功)
 */
public interface LoginAccessTokenService {
    void loginAccessToken(String manufacturer, String model, String apiLevel, String deviceName, String appVersion,
                          String loginUrl, String userName, String passWord, String cityName, String userInfoUrl);
}
