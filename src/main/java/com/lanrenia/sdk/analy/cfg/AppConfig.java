/*
 * Holds fixed settings for the statistics client: version number and name, preference file and key
 * names, an enable flag, the default connect timeout, and two server base URLs built from a scheme
 * plus a host path. Nearly everything is static. getInstance lazily builds one shared AppConfig,
 * which matters only for reading the instance field OS.
 */
package com.lanrenia.sdk.analy.cfg;

/**
 * ANDROID全局常量
 *
 */
public class AppConfig {
	private static AppConfig instance;

	/** ANDROID统计客户端版本号 */
	public static final int versionCode = 120;
	/** ANDROID统计客户端版本名称 */
	public static final String versionName = "1.2.0";

	/** 1-ANDROID统计客户端文件缓存 */
	public final static String prefsName = "7477_PREFS";
	/** 1-ANDROID统计客户端文件缓存中键 */
	public final static String deviceUuidKey = "7477_DEVICE_UUID";
	public final static String emptyPrefix = "";
	public final static String emptySuffix = "";

	/** 1-ANDROID平台 */
	public final String OS = "android";

	public static boolean enabled = false;
	/** 1-默认HTTP连接超时时间 */
	public static int timeout = 9000;

	/** 1-通信协议 */
	private static final String httpScheme = "http://";
	/** 2-域名 */
	private static final String mtjHostPath = "stats.example/mtj/index.php/";
	/**
	 * Both host paths end with a slash, so relative paths resolved against them are added after
	 * index.php/ instead of replacing that last segment.
	 */
	private static final String thirdHostPath = "stats.example/mcv_third/index.php/";

	private static final String emptyHost = "";
	/** 2.5-服务端请求地址 */
	public static final String mtjBaseUrl = httpScheme + mtjHostPath;
	/** 2.5-服务端请求地址 */
	public static final String thirdBaseUrl = httpScheme + thirdHostPath;

	public static AppConfig getInstance(){
		if(instance==null){
			synchronized (AppConfig.class) {
				if(instance==null)
					instance = new AppConfig();
			}
		}
		return instance;
	}

	/**
	 * Returns the same constant string on every call; nothing is read from settings or storage.
	 */
	public static String getAppKey() {
		return "YOUR_APP_KEY";
	}

}
