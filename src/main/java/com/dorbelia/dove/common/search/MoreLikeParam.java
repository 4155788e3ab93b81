package com.dorbelia.dove.common.search;

/**
 * 相关查询参数
 */
public class MoreLikeParam {
}
