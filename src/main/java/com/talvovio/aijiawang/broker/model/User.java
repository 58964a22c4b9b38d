/*
 * Signed-in user's profile fields, filled one by one by LoginAccessTokenServiceImp from the
 * user-info response and read by the profile screen.
 */
package com.talvovio.aijiawang.broker.model;

/**
 * 登录用户
 */
public class User {
    private String id;
    private String phoneNo;
    private String name;
    /**
     * Image URL; SettingFragment loads it only when it is not empty.
     */
    private String headImage;
    private String businessCardImg;
    private String idCardImg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getbusinessCardImg() {
        return businessCardImg;
    }

    public void setbusinessCardImg(String businessCardImg) {
        this.businessCardImg = businessCardImg;
    }

    public String getidCardImg() {
        return idCardImg;
    }

    public void setidCardImg(String idCardImg) {
        this.idCardImg = idCardImg;
    }
}
