/*
 * Carries paging input (page size and a 1-based page number) and paging output (the result list
 * and the total count) for a query.
 */
package com.dorbelia.dove.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页参数与结果
 */
public class Page<T> {

    public List<T> result = new ArrayList<T>();

    private int pageSize = 10;

    /** 调用方设置的页码，从1开始，0表示未设置 */
    private int currentPage;

    private int totalResult;

    /** 当前页第一条记录的偏移量 */
    public int getCurrentResult() {
        // Offset of the page's first row: page 3 with size 10 gives (3-1)*10 = 20; page 0 or below
        // gives 0.
        return currentPage > 0 ? (currentPage - 1) * pageSize : 0;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getNativeCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalResult() {
        return totalResult;
    }

    public void setTotalResult(int totalResult) {
        this.totalResult = totalResult;
    }
}
