package com.lanrenia.sdk.analy.data;

/**
 * 标识接口
 */
interface DataMarker{
}
