package com.lanrenia.sdk.analy.bean;

/**
 * 标识接口
 */
interface BeanMarker{
}
