/*
 * Static format checks for form input; both return false for null.
 */
package com.talvovio.aijiawang.broker.util;

/**
 * 输入校验
 */
public class Validator {
    /** 大陆手机号: 11位, 1开头, 第二位3~9 */
    public static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    /** 全部为汉字 */
    public static boolean isChine(String name) {
        return name != null && name.matches("^[\\u4e00-\\u9fa5]+$");
    }
}
