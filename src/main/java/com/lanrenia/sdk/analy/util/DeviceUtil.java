/*
 * Gathers device identifiers and environment facts: IMEI, phone number, IMSI, SIM serial, Wi-Fi
 * and Bluetooth MAC addresses, ANDROID_ID, a digit string built from Build fields, the WebView
 * user agent, installed-package checks and API-level tests. Each reader catches the exception it
 * expects and keeps a default instead of throwing. getUniqueId is the public entry point. It
 * concatenates the IMEI, the Build-derived digits, ANDROID_ID with its fallbacks and both MAC
 * addresses, then returns the MD5 of that text as 32 uppercase hex characters.
 */
package com.lanrenia.sdk.analy.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * ANDROID设备信息
 *
 */
public final class DeviceUtil {

	private static final String TAG = "DeviceUtil";
	/** 微信包名 */
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	/** QQ客户端包名 */
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	/** Adobe Flash包名 */
	public static final String FLASH_PACKAGE = "com.adobe.flashplayer";


	/**
	 * 获取手机型号
	 */
	private static String getModel(){
		return android.os.Build.MODEL;
	}

	/**
	 * 获取手机IMEI
	 */
	private static String getImei(Context mContext){
		String imei = "";
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getDeviceId throws SecurityException when the phone-state permission is not held,
			// which leaves the result empty. Objects.toString also maps a null return to empty.
			imei = Objects.toString(telephonyManager.getDeviceId(), "");
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return imei;
	}

	/**
	 * 获取手机电话号码
	 */
	private static String getPhoneNumber(Context mContext){
		String phone = "";
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// A SecurityException from a missing phone-state permission leaves the empty initial
			// value; getImsi and getSimSerial behave the same way.
			phone += telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return phone;
	}

	/**
	 * 获取SIM卡的IMSI
	 */
	private static String getImsi(Context mContext) {
		String imsi = "";
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			imsi += telephonyManager.getSubscriberId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return imsi;
	}

	/**
	 * 获取SIM卡的SimSerialNumber
	 */
	private static String getSimSerial(Context mContext) {
		String simSerial = "";
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			simSerial += telephonyManager.getSimSerialNumber();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return simSerial;
	}

	/**
	 * 获取设备mac地址
	 */
	private static String getMacAddress(Context mContext){
		String mac ="";
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		try {
			// Catching Exception also covers a null WifiManager or a null connection info, and
			// either keeps the empty default.
			mac = wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * 获取蓝牙设备的mac地址
	 */
	private static String getBluetoothMac(){
		String bluetoothAddress = "";
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			// getDefaultAdapter returns null on devices without Bluetooth. The resulting
			// NullPointerException is caught and the empty default is kept.
			bluetoothAddress = mBluetoothAdapter.getAddress();
		} catch (NullPointerException | SecurityException e) {
			e.printStackTrace();
		}
		return bluetoothAddress;
	}

	/**
	 * 获取Android ID，为空时依次使用IMEI和硬件信息拼凑的号码
	 */
	private static String getAndroidId(Context mContext) {

		// The fallback order is ANDROID_ID, then IMEI, then getFallbackId, and that last step
		// never returns empty.
		String androidId = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(androidId)) {
			androidId = getImei(mContext);
		}
		if (TextUtils.isEmpty(androidId)){
			androidId = getFallbackId();
		}

		return androidId;
	}

	// 获取设备的UUID
	private static String getDeviceUuid(Context mContext){
		//IMEI（imei）
		String imei = getImei(mContext);

		//SIM卡序列号（sn）
		String sn = getSimSerial(mContext);

		//ANDROID_ID
		String androidId = ""+android.provider.Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);

		//使用上面的三个ID拼凑出一个设备UUID
		UUID deviceUuid = new UUID(androidId.hashCode(),((long)imei.hashCode() << 32) | sn.hashCode());

		// The UUID's high 64 bits are the ANDROID_ID hash. Its low 64 bits are the IMEI hash
		// shifted into the top half, ORed with the sign-extended SIM serial hash. Because of the
		// "" + prefix, a null ANDROID_ID is hashed as the text null.
		return deviceUuid.toString();
	}

	// 通过设备参数拼凑出一个设备标识
	private static String getFallbackId(){
		// Always yields 15 characters: the literal 35, then one digit per Build field, each being
		// that field's length mod 10. Example: a BOARD of msm8998 has length 7 and adds the digit
		// 7, and a 12-character MODEL adds 2.
		return "35" +
				Build.BOARD.length()%10 + Build.BRAND.length()%10 +
				Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
				Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
				Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
				Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
				Build.TAGS.length()%10 + Build.TYPE.length()%10 +
				Build.USER.length()%10;
	}

	/**
	 * 获取设备UniqueId（imei、硬件信息、androidId、mac、蓝牙mac的MD5）
	 */
	@SuppressLint("DefaultLocale")
	public static String getUniqueId(Context mContext) {
		// The inputs are appended in a fixed order; changing the order or any input changes every
		// resulting id.
		StringBuffer sbId = new StringBuffer();
		String imei = getImei(mContext);
		sbId.append(imei);
		sbId.append(getFallbackId());
		// Repeats the getAndroidId fallback chain inline, reading the IMEI a second time when
		// ANDROID_ID is empty.
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(androidId)) {
			androidId = getImei(mContext);
		}
		if (TextUtils.isEmpty(androidId)){
			androidId = getFallbackId();
		}
		sbId.append(androidId);
		sbId.append(getMacAddress(mContext));
		sbId.append(getBluetoothMac());
		String str = sbId.toString();
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		messageDigest.update(str.getBytes(), 0, str.length());
		// MD5 yields 16 bytes, so the loop below produces 32 hex digits.
		byte[] messageDigestData = messageDigest.digest();

		String uniqueId = new String();
		for (int n = 0; n < messageDigestData.length; n++) {
			// Masking with 0xff turns a negative byte into 0..255; for example, -1 becomes 255 and
			// prints as ff.
			int v = messageDigestData[n] & 0xff;
			// Values up to 15 print as a single hex digit, so the added zero keeps every byte two
			// characters wide: 10 becomes 0a, and later 0A.
			if (v <= 15) {
				uniqueId += "0";
			}
			uniqueId += Integer.toHexString(v);
		}
		return uniqueId.toUpperCase();
	}

	private static String getUserAgent(Context mContext) {
		// The WebView is never attached or shown; it is built only to read the default user agent
		// from its settings. Android expects WebView to be created on the UI thread, so call this
		// method there.
		WebView webview = new WebView(mContext);
		webview.layout(0, 0, 0, 0);
		WebSettings settings = webview.getSettings();

		return settings.getUserAgentString();
	}

	private static boolean hasPackage(Context mContext, String pkgName) {
		PackageManager packageManager = mContext.getPackageManager();

		// Scans every installed package for an exact name match, and a null list gives false. On
		// newer Android versions the list can omit packages hidden by package-visibility rules.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				if (pinfo.get(i).packageName.equals(pkgName))
					return true;
			}
		}

		return false;
	}

	private static boolean isDisabled() {
		return false;
	}

	/**
	 * Each check from here down is true on the named release and every later one, because it
	 * compares SDK_INT with that release's version code.
	 */
	private static boolean isFroyoOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
	}

	private static boolean isGingerbreadOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}

	private static boolean isHoneycombOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	private static boolean isHoneycombMr1OrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	private static boolean isHoneycombMr2OrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	private static boolean isIceCreamSandwichOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	private static boolean isJellyBeanOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	private static boolean isJellyBeanMr1OrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	private static boolean isJellyBeanMr2OrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	private static boolean isKitKatOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	private static boolean isKitKatWatchOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH;
	}

	private static boolean isLollipopOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
	}

	private static boolean isLollipopMr1OrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	private static boolean isMarshmallowOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
	}

	private static boolean isNougatOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
	}

	private static boolean isNougatMr1OrLater() {
		// N_MR1 is the newest level checked here; any later release also passes every check above.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1;
	}
}
