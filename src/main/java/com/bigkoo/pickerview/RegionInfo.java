/*
 * Value holder for one region row produced by RegionDAO, set once by the constructor with no
 * setters.
 */
package com.bigkoo.pickerview;

/**
 * 地区（省、市、区）：编号、上级编号、级别（1 省 2 市 3 区）、名称
 */
public class RegionInfo {
    private int id;
    private int parentId;
    private int level;
    private String name;

    public RegionInfo(int id, int parentId, int level, String name) {
        this.id = id;
        this.parentId = parentId;
        this.level = level;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    /** 选择器里显示的文字 */
    public String getPickerViewText() {
        // Returns the same text as toString, so pickers and default list adapters both show the
        // name.
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
