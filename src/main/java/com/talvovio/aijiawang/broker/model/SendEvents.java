/*
 * EventBus message carrying a text and a numeric code; the login service posts it with 1000 for
 * success and 1001 for failure.
 */
package com.talvovio.aijiawang.broker.model;

/**
 * EventBus message: a text and a code
 */
public class SendEvents {
    private String message;
    private int code;

    public SendEvents(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
