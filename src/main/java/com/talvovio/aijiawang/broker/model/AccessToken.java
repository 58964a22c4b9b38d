/*
 * Holds the three token strings from the login response unchanged; only the access token is read
 * elsewhere, as the bearer value in the Authorization headers.
 */
package com.talvovio.aijiawang.broker.model;

/**
 * 访问令牌
 */
public class AccessToken {
    private String accessToken;
    private String refreshToken;
    /**
     * Kept as the server's text; nothing here parses or checks it.
     */
    private String expiration;

    public AccessToken(String accessToken, String refreshToken, String expiration) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiration = expiration;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiration() {
        return expiration;
    }
}
