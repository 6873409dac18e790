package com.lanrenia.sdk.analy.net;

/**
 * 标识接口
 */
interface NetMarker{

}
