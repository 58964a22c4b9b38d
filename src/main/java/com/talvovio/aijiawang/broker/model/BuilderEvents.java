package com.talvovio.aijiawang.broker.model;

/**
 * EventBus message: a code and a type (or a JSON text)
 */
public class BuilderEvents {
    private int code;
    private String type;

    public BuilderEvents(int code, String type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
