/*
 * Gathers static helpers used across the SDK: a 500 ms click debounce, toasts shown on the main
 * thread, UTF-8 URL encoding, locale-aware money formatting, request signing, package version
 * lookup, and typed reads and writes on one private SharedPreferences file. Signing joins map
 * values in either sorted or caller-given order, appends a key and passes the text to
 * HashUtil.hash. Each preference writer builds its own editor and commits it, and each reader
 * falls back to a default when the key is absent. The only shared mutable state is lastClickTime,
 * read and updated by the click check.
 */
package com.lanrenia.sdk.analy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for the SDK. Every preference helper below opens the same private file,
 * PREFS_NAME.
 */
public final class AppUtil {
  private static final String TAG = "Util";

  /**
   * Changing this name points every reader and writer at a different, empty file, so values saved
   * under the old name are no longer seen.
   */
  public static final String PREFS_NAME = "7477_PREFS";

  // 防止按钮重复点击
  private static long lastClickTime;

  private static boolean isFastClick() {
    long time = System.currentTimeMillis();
    long timeD = time - lastClickTime;
    // The timestamp advances only on an accepted click, so rapid taps are measured from the last
    // accepted one: taps at 0, 200 and 400 ms are rejected after a tap at 0, and one at 600 ms is
    // accepted. A gap of exactly 0 ms or a negative gap also counts as accepted.
    if (0 < timeD && timeD < 500) { // 控制2次事件间间隔
      return true;
    }
    lastClickTime = time;
    return false;
  }

  private static void showLongToast(final Context context, final String msg) {
    // Posting through a Handler bound to the main looper lets callers on any thread show a toast;
    // handleMessage ignores the message code 1.
    new Handler(Looper.getMainLooper()) {

      @Override
      public void handleMessage(Message message) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
      }

    }.sendEmptyMessage(1);
  }

  private static void showShortToast(final Context context, final String msg) {
    // Uses the same main-thread hop as showLongToast, with the short duration.
    new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
      }
    }.sendEmptyMessage(1);
  }

  private static boolean isNotEmpty(final CharSequence str) {
    return str != null && str.length() != 0;
  }

  public static String urlEncode(String str)
  {
    String retStr;
    try
    {
      retStr = URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      // On failure the marker text is returned instead of null, so callers always receive a
      // non-null string.
      retStr = "urlencode fail";
    }return retStr;
  }

  private static String urlDecode(String str)
  {
    String retStr;
    try
    {
      retStr = URLDecoder.decode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      retStr = "urldecode fail";
    }return retStr;
  }

  private static String formatMoney(double money)
  {
    DecimalFormatSymbols localeSymbols = new DecimalFormatSymbols(Locale.getDefault());
    // Grouping and decimal symbols follow the default locale, and two decimals are always shown:
    // 1234567.5 gives "1,234,567.50" in an English locale and "1.234.567,50" in a German one, and
    // 0 gives "0.00".
    DecimalFormat df = new DecimalFormat("###,###,##0.00", localeSymbols);
    return df.format(money);
  }

  public static String makeSign(Map<String, String> map, String signKey)
  {
    List<String> donotJoinedKeyList = new ArrayList<String>();

    // An empty exclusion list means every value in the map takes part in the signature.
    return makeSignExcluding(map, signKey, donotJoinedKeyList);
  }

  /**
   * Values are joined in sorted key order, without the keys, and then signKey is appended before
   * hashing. For example, {b=2, a=1} with key "k" hashes "12k". A null or empty map gives null.
   */
  private static String makeSignExcluding(Map<String, String> map, String signKey, List<String> excludeKeyList)
  {
    StringBuffer sb = new StringBuffer();
    if ((map != null) && (map.size() > 0)) {
      List<String> list = new ArrayList<String>(map.keySet());
      Collections.sort(list);
      for (int i = 0; i < list.size(); i++)
        if (!excludeKeyList.contains(list.get(i))) {
          // A null value adds the text "null", because StringBuffer appends that for a null
          // reference.
          sb.append(map.get(list.get(i)));
        }
      // The key is appended even when every entry was excluded, in which case the hash covers
      // signKey alone.
      sb.append(signKey);
      return HashUtil.hash(sb.toString());
    }
    return null;
  }

  private static String makeSignInOrder(Map<String, String> map, String signKey, String[] paramsOrderArray)
  {
    StringBuffer sb = new StringBuffer();
    if ((map != null) && (map.size() > 0)) {
      // Only keys named in paramsOrderArray are joined, in array order; map entries not listed are
      // left out, and a listed key missing from the map adds the text "null".
      for (int i = 0; i < paramsOrderArray.length; i++) {
        sb.append(map.get(paramsOrderArray[i]));
      }
      sb.append(signKey);
      return HashUtil.hash(sb.toString());
    }
    return null;
  }

  private static PackageInfo getPackageInfo(Context context)
  {
    PackageInfo pi = null;
    try { PackageManager pm = context.getPackageManager();
      pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    }
    catch (Exception e) {
      // Any failure, such as the package name not being found, is printed and leaves pi as null.
      e.printStackTrace(); }
    return pi;
  }

  public static String getVersionName(Context ct)
  {
    return getPackageInfo(ct).versionName;
  }

  public static int getVersionCode(Context ct) {
    return getPackageInfo(ct).versionCode;
  }

  private static void removePrefs(Context ct, String... keys) {
    // commit() writes synchronously on the calling thread.
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    for (String str : keys) {
      editor.remove(str);
    }
    editor.commit();
  }

  private static void putBundle(Context ct, Bundle bundle) {
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    for (String key : bundle.keySet()) {
      // Bundle.getString gives null for a non-string value, and putString with null removes the
      // key, so such entries are dropped from the file rather than stored.
      editor.putString(key, bundle.getString(key));
    }
    editor.commit();
  }

  private static void putString(Context ct, String key, String val) {
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(key, val);
    editor.commit();
  }

  private static void putLong(Context ct, String key, long val) {
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(key, val);
    editor.commit();
  }

  private static void putFloat(Context ct, String key, float val) {
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putFloat(key, val);
    editor.commit();
  }

  private static void putBoolean(Context ct, String key, boolean val) {
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(key, val);
    editor.commit();
  }

  private static void putInt(Context ct, String key, int val) {
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(key, val);
    editor.commit();
  }

  private static int getInt(Context ct, String key, int defaultValue) {
    int ret = defaultValue;
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      // The default applies only to a missing key; a value stored under another type makes
      // SharedPreferences throw ClassCastException.
      ret = settings.getInt(key, defaultValue);
    }
    return ret;
  }

  private static float getFloat(Context ct, String key, float defaultValue) {
    float ret = defaultValue;
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      ret = settings.getFloat(key, defaultValue);
    }
    return ret;
  }

  private static long getLong(Context ct, String key, long defaultValue) {
    long ret = defaultValue;
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      ret = settings.getLong(key, defaultValue);
    }
    return ret;
  }

  private static String getString(Context ct, String key, String defaultValue) {
    String str = defaultValue;
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      str = settings.getString(key, defaultValue);
	
    }
    return str;
  }

  private static boolean getBoolean(Context ct, String key, boolean defaultValue) {
    boolean ret = defaultValue;
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      ret = settings.getBoolean(key, defaultValue);
    }
    return ret;
  }

  private static String getStringOrEmpty(Context ct, String key) {
    String val = null;
    SharedPreferences settings = ct.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null)
    {
      // Missing keys give "" here, whereas getString returns whatever default the caller passes.
      val = settings.getString(key, "");
    }
    return val;
  }
}
