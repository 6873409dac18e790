/*
 * Finds the app's distribution channel by checking, in order, a static cache, a value saved in the
 * default SharedPreferences, and the name of an entry under META-INF in the installed APK. A value
 * found in the APK is saved together with the current versionCode. The saved value is trusted only
 * while that versionCode still matches, so an app update forces a fresh APK scan that overwrites
 * it.
 */
package com.lanrenia.sdk.analy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ChannelUtil {

    /**
     * This cache is shared by all callers. An empty value counts as not cached, so when no channel
     * exists the preference read and APK scan repeat on every call.
     */
    private static String cachedChannel;
    private static final String CHANNEL_KEY = "yxchannel";
    private static final String CHANNEL_VERSION_KEY = "yxchannel_version";

    private static String getChannel(Context context) {
        return getChannelOrDefault(context, "");
    }

    /**
     * Returns defaultValue only when both the saved value and the APK scan come up empty; the
     * default itself is never cached or saved.
     */
    public static String getChannelOrDefault(Context context, String defaultValue) {
        if (!TextUtils.isEmpty(cachedChannel)) {
            return cachedChannel;
        }
        cachedChannel = readSavedChannel(context);
        if (!TextUtils.isEmpty(cachedChannel)) {
            return cachedChannel;
        }
        cachedChannel = readChannelFromApk(context, CHANNEL_KEY);
        if (!TextUtils.isEmpty(cachedChannel)) {
            saveChannel(context,cachedChannel);
            return cachedChannel;
        } else {
            return defaultValue;
        }
    }

    /**
     * 从apk中读取相应名称的空文件  从而得到渠道值
     */
    private static String readChannelFromApk(Context context, String channelPrefix) {

        String channel = "";

        // 从apk包中获取
        String sourceDir = context.getApplicationInfo().sourceDir; // 获取apk文件的位置

        String channelPrefixStr = "META-INF/" + channelPrefix;

        ZipFile apkZip = null;
        try {
            apkZip = new ZipFile(sourceDir); // 读取apk文件
            Enumeration<? extends ZipEntry> entries = apkZip.entries();
            while (entries.hasMoreElements()) { // 遍历该apk文件的所有文件
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName(); // 获取各文件的文件名
                // The first matching entry in zip order wins. Any name that starts with the prefix
                // matches, for example META-INF/yxchannel_abc or META-INF/yxchannelx_abc.
                if (entryName.startsWith(channelPrefixStr)) { // 如果文件名前缀匹配, 则取apk包中的渠道信息
                    channel = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (apkZip != null) {
                try {
                    apkZip.close(); // 关闭apk文件
                } catch (IOException e) {
                    e.printStackTrace();
                }
                apkZip = null;
            }
        }

        // 获取渠道值：第一个下划线之后的部分
        String[] channelSplit = channel.split("_");
        // Example: the entry META-INF/yxchannel_abc_1 splits into three parts, and the substring
        // after the first underscore gives abc_1. An entry with no underscore, or no entry at all,
        // splits into one part and gives an empty channel.
        if (channelSplit == null || channelSplit.length < 2) {
            return "";
        } else {
            return channel.substring(channelSplit[0].length() + 1);
        }
    }

    private static void saveChannel(Context context, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CHANNEL_KEY, value);
        editor.putInt(CHANNEL_VERSION_KEY,getVersionCode(context));
        // commit writes synchronously, so the value is stored before getChannelOrDefault returns
        // it.
        editor.commit();
    }

    private static String readSavedChannel(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        int currentVersionCode = getVersionCode(c);
        // -1 is the sentinel both from getVersionCode and from a missing saved key. Either case
        // returns empty, which makes the caller rescan the APK.
        if(currentVersionCode == -1){
            return "";
        }
        int savedVersionCode = sp.getInt(CHANNEL_VERSION_KEY,-1);
        if(savedVersionCode == -1){
            return "";
        }
        if(currentVersionCode != savedVersionCode){
            return "";
        }
        return sp.getString(CHANNEL_KEY, "");
    }

    private static int getVersionCode(Context context){
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
