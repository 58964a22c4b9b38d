/*
 * Application-wide session state shared by the screens: the token and user from login, job,
 * status, city and the remember-password and drawer flags. Nothing is persisted here, so all of it
 * is lost when the process ends, and the screens must read and write it on the main thread, as the
 * fields are plain and unsynchronized.
 */
package com.talvovio.aijiawang.broker.myapplication;

import android.app.Application;

import com.talvovio.aijiawang.broker.model.AccessToken;
import com.talvovio.aijiawang.broker.model.User;

import org.xutils.x;

/**
 * Holds the session state that the screens share: token, user, job, status, city and the UI flags.
 */
public class MyApplication extends Application {
    /**
     * Null until login succeeds; ProjectFragment reads it to send the bearer header.
     */
    private AccessToken accessToken;
    private User user;
    private String job;
    private String userStatu;
    /** "0" means no city chosen yet */
    private String cityId = "0";
    private String cityName;
    private boolean remeberPassword;
    /**
     * Written by the drawer listener from ProjectFragment.setDrawer on each open and close.
     */
    private boolean drawIsOpen;

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils must be initialized before x.image() or x.http() is used, as SettingFragment and
        // XUtil do.
        x.Ext.init(this);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getUserStatu() {
        return userStatu;
    }

    public void setUserStatu(String userStatu) {
        this.userStatu = userStatu;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public boolean isRemeberPassword() {
        return remeberPassword;
    }

    public void setRemeberPassword(boolean remeberPassword) {
        this.remeberPassword = remeberPassword;
    }

    public boolean isDrawIsOpen() {
        return drawIsOpen;
    }

    public void setDrawIsOpen(boolean drawIsOpen) {
        this.drawIsOpen = drawIsOpen;
    }
}
