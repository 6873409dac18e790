package com.lanrenia.sdk.analy.bean;

/**
 * 上报接口返回的data，没有需要读取的字段
 */
public class DefaultBean {
}
