/*
 * Paging arithmetic with a default page size of 10 and pageIndex counting from 0.
 */
package com.talvovio.aijiawang.broker.model;

/**
 * 分页：pageIndex 从 0 开始
 */
public class Page {
    private int pageIndex;
    /**
     * Must stay above zero, because getTotalPage divides by it.
     */
    private int pageSize = 10;
    private int total;

    public int getpageIndex() {
        return pageIndex;
    }

    public void setpageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setpageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** 首条记录的序号 */
    public int getStart() {
        // Example: pageIndex 2 with pageSize 10 gives offset 20.
        return pageIndex * pageSize;
    }

    /** 最后一页的序号 */
    public int getTotalPage() {
        // Example: total 25 gives 24 / 10 = 2, so pages 0 to 2; total 20 gives 1; total 0 gives -1
        // / 10, which truncates to 0.
        return (total - 1) / pageSize;
    }
}
