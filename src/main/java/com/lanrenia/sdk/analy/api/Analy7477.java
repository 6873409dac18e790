/*
 * Collects and reports app analytics events to a remote HTTP service through a process-wide
 * singleton. One of the init overloads must run first. It fixes the app id, signing key, channel
 * and device id, builds the Retrofit service and sends a version report. Each report method then
 * builds a string map from these shared fields plus its own arguments and adds the current time in
 * milliseconds. It signs the map with the key through AppUtil.makeSign and enqueues an
 * asynchronous call whose callback only logs the outcome; nothing is retried or returned to the
 * caller.
 */
package com.lanrenia.sdk.analy.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrenia.sdk.analy.bean.DefaultBean;
import com.lanrenia.sdk.analy.bean.ObjBean;
import com.lanrenia.sdk.analy.cfg.AppConfig;
import com.lanrenia.sdk.analy.net.CpsTService;
import com.lanrenia.sdk.analy.util.AppUtil;
import com.lanrenia.sdk.analy.util.AnalyLogger;
import com.lanrenia.sdk.analy.util.ChannelUtil;
import com.lanrenia.sdk.analy.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Analy7477 {
	/**
	 * Created lazily by getInstance and cleared by onKillProcess. After that, getInstance builds a
	 * fresh object that holds none of the init state.
	 */
	private static Analy7477 mInstance;
    private final String TAG_LOG = "Analy7477";
    private  final AnalyLogger mLog = AnalyLogger.getLogger(TAG_LOG, TAG_LOG);
    /**
     * Sent as cpsName and cpsCode in the version report, separate from the host app's own version
     * values.
     */
    public static final String VERSION_NAME = "1.2.0";//版本号
    public static final int VERSION_CODE = 120;//内部版本号

    private Context mContext;

    /**
     * Null until an init overload runs, and every report method dereferences it, so a report made
     * before init throws NullPointerException.
     */
    private CpsTService mCPSTService;

    private String mAppId;// 游戏平台分折id
    private String mChannel;// 渠道
    private String mUUID;// 设备id
    /**
     * Passed to AppUtil.makeSign for every request as the signing key.
     */
    private String mTGKey;// 推广key


    /**
     * Private so that instances come only from getInstance.
     */
    private Analy7477() {

    }

    /**
     * 单例 获取实例
     */
	public static Analy7477 getInstance() {
		// Checked before any locking, so a call off the main thread throws IllegalStateException
		// even when the instance already exists.
		throwIfNotOnMainThread("AnalyAgent getInstance()");
		// The outer test skips the lock once the object exists; the inner test stops a second
		// object being built if two callers pass the outer test together.
		if (null == mInstance) {
			synchronized (Analy7477.class) {
				if (null == mInstance) {
					mInstance = new Analy7477();
				}
			}
		}
		return mInstance;
	}

    /**
     * SDK初始化
     */
    public void init(Context context,String appId,String tgkey){
        // The log level follows the static debug flag: 1 when enabled, 4 otherwise. setDeubg
        // applies the same mapping later.
        if (AppConfig.enabled) {
            AnalyLogger.setLevel(1);
        } else {
            AnalyLogger.setLevel(4);
        }
        mLog.debug("AnalyAgent begin-->log level=="  + AnalyLogger.getLevel());
        mLog.debug("versionName==" + VERSION_NAME);

        mContext = context;
        mAppId=appId;
        mTGKey=tgkey;

        // The channel comes from ChannelUtil using the configured app key, whereas the other
        // overload takes it from the caller.
        mChannel = getChannel(mContext);

        //初始化UUID
        SharedPreferences sp = mContext.getSharedPreferences(AppConfig.prefsName, Activity.MODE_PRIVATE);
        String uuid = "";
        if (sp != null){
            uuid = sp.getString(AppConfig.deviceUuidKey, "");
        }
        // An empty stored string counts as missing. The generated id is persisted, so later init
        // calls on the same install read it back instead of asking DeviceUtil again.
        if(TextUtils.isEmpty(uuid)){
            uuid = DeviceUtil.getUniqueId(mContext);
            // commit() writes synchronously and blocks until the preference is saved.
            mContext.getSharedPreferences(AppConfig.prefsName, Activity.MODE_PRIVATE).edit().putString(AppConfig.deviceUuidKey, uuid).commit();
        }
        mUUID=uuid;

        //初始化网络访问的service
        String baseUrl = "https://tg.analytics.example/mcv_third/index.php/";
        // The Gson converter parses each response body into ObjBean, and endpoint paths from
        // CpsTService resolve against the base URL, which ends with a slash as Retrofit requires.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Once the service exists, init sends a version report with the host app's version code
        // and name.
        mCPSTService = retrofit.create(CpsTService.class);

        // 上传SDK版本号
        this.version(AppUtil.getVersionCode(mContext),AppUtil.getVersionName(mContext));
    }
    /**
     * SDK初始化
     */
    public void init(Context context,String appId,String tgkey,String channelId,String uuid){

        // This overload takes the channel and device id from the caller as given, with no
        // fallback, and reads or writes no preferences.
        if (AppConfig.enabled) {
            AnalyLogger.setLevel(1);
        } else {
            AnalyLogger.setLevel(4);
        }
        mLog.debug("AnalyAgent begin-->log level=="  + AnalyLogger.getLevel());
        mLog.debug("versionName==" + VERSION_NAME);

        mContext = context;
        mAppId=appId;
        mTGKey=tgkey;

        mChannel = channelId;

        mUUID=uuid;

        //初始化网络访问的service
        String baseUrl = "https://tg.analytics.example/mcv_third/index.php/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mCPSTService = retrofit.create(CpsTService.class);

        // 上传SDK版本号
        this.version(AppUtil.getVersionCode(mContext),AppUtil.getVersionName(mContext));
    }

    /**
     * 调试信息 开关
     */
	public void setDeubg(boolean debug) {
        // Writes the shared static flag, so a later init call keeps this choice when it sets the
        // level.
        AppConfig.enabled = debug;
        if (debug) {
            AnalyLogger.setLevel(1);
        } else {
            AnalyLogger.setLevel(4);
        }
        mLog.debug("log level change=="  + AnalyLogger.getLevel());
	}

    /**
     * 主线程判断
     */
	private static void throwIfNotOnMainThread(String methodName) {
		// Compares the current thread's Looper with the main one; a thread without a Looper yields
		// null and also fails.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException(methodName + " must be invoked from the main thread.");
		}
	}

    /**
     * 获取渠道号
     */

    private  String getChannel(Context context) {
        // The configured app key is passed with the context to ChannelUtil, and the result is
        // logged and returned.
        String appkey = AppConfig.getAppKey();

        String channel = ChannelUtil.getChannelOrDefault(context, appkey);
        mLog.verbose("channel==" + channel);
        return channel;
    }

	/**
	 * Reports device identifiers supplied by the caller, while gid, device and channel come from
	 * init.
	 */
	public void device(String imei, String mac ,String androidId ) {

        final Map<String ,String > params = new HashMap<String ,String >();
        params.put("gid", mAppId);
        params.put("device", mUUID);
        params.put("channel", mChannel);
        params.put("os", AppConfig.getInstance().OS);
        params.put("imei", imei);
        params.put("mac", mac);
        params.put("androidid", androidId);
        params.put("time", System.currentTimeMillis()+"");
        // The sign covers every entry present at this point, so parameters meant to be signed must
        // be put before this line, and the sign itself is added afterwards.
        String sgn = AppUtil.makeSign(params ,mTGKey);
        params.put("sign", sgn);

        // enqueue returns at once; Retrofit runs the callback later, on Android on the main thread
        // by default.
        mCPSTService.deviceCount(params).enqueue(new Callback<ObjBean<DefaultBean>>() {
            @Override
            public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
				mLog.info(response.toString());
                ObjBean<DefaultBean> body = response.body();
                // A null body comes from a non-2xx status; it is dropped after the response line
                // has been logged.
                if (body == null) {
                    return;
                }
                // Success is judged by the server's code field, not only by the HTTP status.
                if (body.getCode() == CpsTService.REQUEST_OK) {
                    mLog.info("device collection success");
                } else {
                    mLog.debug(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
                mLog.debug(t.getMessage());
            }
        });

	}

	/**
	 * Delegates to the private login, which builds and sends the report.
	 */
	public void onProfileSignIn(String uid, String channelUid) {
        login(uid ,channelUid);
	}

	/**
	 * Delegates to the private logout, which builds and sends the report.
	 */
	public void onProfileSignOff(String uid, String channelUid) {
        logout(uid ,channelUid);
	}

    /**
     * 释放的化才将实例对象置null
     */
	public void onKillProcess(Activity activity) {
        // Only clears the static reference, so the next getInstance creates a new object that
        // needs init again; calls already enqueued still complete.
        mInstance = null;
	}


    /**
     * 登录
     */
    private void login(String uid ,String channelUid){
        // Signed over gid, uid, cuid, device, channel, os and time.
        final Map<String ,String > params = new HashMap<String ,String >();
        params.put("gid", mAppId);
        params.put("uid", uid);
        params.put("cuid", channelUid);
        params.put("device", mUUID);
        params.put("channel", mChannel);
        params.put("os", AppConfig.getInstance().OS);
        params.put("time", System.currentTimeMillis()+"");
        String sgn = AppUtil.makeSign(params ,mTGKey);
        params.put("sign", sgn);

        mCPSTService.loginCount(params).enqueue(new Callback<ObjBean<DefaultBean>>() {
            @Override
            public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
                mLog.info(response.toString());
                ObjBean<DefaultBean> body = response.body();
                if (body == null) {
                    return;
                }
                if (body.getCode() == CpsTService.REQUEST_OK) {
                    mLog.info("login collection success");
                } else {
                    mLog.debug(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
                mLog.debug(t.getMessage());
            }
        });
    }
    /**
     * 登出
     */
    private void logout(String uid ,String channelUid){
        // Same fields as login except os, so its signature covers one key fewer.
        final Map<String ,String > params = new HashMap<String ,String >();
        params.put("gid", mAppId);
        params.put("uid", uid);
        params.put("cuid", channelUid);
        params.put("device", mUUID);
        params.put("channel", mChannel);
        params.put("time", System.currentTimeMillis()+"");
        String sgn = AppUtil.makeSign(params ,mTGKey);
        params.put("sign", sgn);
        mCPSTService.logoutCount(params).enqueue(new Callback<ObjBean<DefaultBean>>() {
            @Override
            public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
                mLog.info(response.toString());
                ObjBean<DefaultBean> body = response.body();
                if (body == null) {
                    return;
                }
                if (body.getCode() == CpsTService.REQUEST_OK) {
                    mLog.info("logout collection success");
                } else {
                    mLog.debug(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
                mLog.debug(t.getMessage());
            }
        });
    }

	/**
	 * The money string is sent exactly as passed, without parsing, and the report carries no os
	 * field.
	 */
	public void pay(String uid, String channelUid, String orderid, String money) {
        final Map<String ,String > params = new HashMap<String ,String >();
        params.put("gid", mAppId);
        params.put("uid", uid);
        params.put("cuid", channelUid);
        params.put("orderid", orderid);
        params.put("paymoney", money);
        params.put("channel", mChannel);
        params.put("device", mUUID);
        params.put("time", System.currentTimeMillis() + "");
        String sgn = AppUtil.makeSign(params, mTGKey);
        params.put("sign", sgn);
        mCPSTService.payCount(params).enqueue(new Callback<ObjBean<DefaultBean>>() {
            @Override
            public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
                mLog.info(response.toString());
                ObjBean<DefaultBean> body = response.body();
                if (body == null) {
                    return;
                }
                if (body.getCode() == CpsTService.REQUEST_OK) {
                    mLog.info("pay collection success");
                } else {
                    mLog.debug(body.getMsg());
                }
            }
            @Override
            public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
                mLog.debug(t.getMessage());
            }
        });
	}

	public void roleInfo(String uid, String channelUid, String sid, String level,String roleinfo)
    {
        // This report carries no device, channel or os field.
        final Map<String ,String > params = new HashMap<String ,String >();

        params.put("gid", mAppId);
        params.put("uid", uid);
        params.put("cuid", channelUid);
        params.put("sid", sid);
        params.put("level", level);
        params.put("time", System.currentTimeMillis()+"");
        String sgn = AppUtil.makeSign(params ,mTGKey);
        params.put("sign", sgn);
        // role is added after signing, so it is outside the signature, and it is URL-encoded by
        // AppUtil before being put.
        params.put("role", AppUtil.urlEncode(roleinfo));

        mCPSTService.roleInfoUpload(params).enqueue(new Callback<ObjBean<DefaultBean>>() {
            @Override
            public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
                mLog.info(response.toString());
                ObjBean<DefaultBean> body = response.body();
                if (body == null) {
                    return;
                }
                if (body.getCode() == CpsTService.REQUEST_OK) {
                    mLog.info("roleinfo collection success");
                } else {
                    mLog.debug(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
                mLog.debug(t.getMessage());
            }
        });
	}

	// 上传此次的SDK版本号
	private void version(int vercode, String vername) {

        final Map<String ,String > params = new HashMap<String ,String >();
        params.put("gid", mAppId);
        params.put("device", mUUID);
        params.put("channel", mChannel);
        // Numbers become strings by concatenation: a host versionCode of 37 is sent as "37", and
        // cpsCode is sent as "120".
        params.put("versionCode", vercode+"");
        params.put("versionName", vername);
        params.put("cpsCode", VERSION_CODE+"");
        params.put("cpsName", VERSION_NAME);
        params.put("os", AppConfig.getInstance().OS);
        params.put("time",System.currentTimeMillis()+"");
        String sgn = AppUtil.makeSign(params ,mTGKey);
        params.put("sign", sgn);

        // Runs as the last step of both init overloads.
        mCPSTService.versionCount(params).enqueue(new Callback<ObjBean<DefaultBean>>() {
            @Override
            public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
                mLog.info(response.toString());
                ObjBean<DefaultBean> body = response.body();
                if (body == null) {
                    return;
                }
                if (body.getCode() == CpsTService.REQUEST_OK) {
                    mLog.info("versionCount collection success");
                } else {
                    // Unlike the other reports, a rejected version report logs at warn level.
                    mLog.warn(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
                mLog.debug(t.getMessage());
            }
        });
	}

	public void resume(Context context) {
		// Only validates: a null context throws before the thread check, and otherwise nothing is
		// recorded.
		if (context == null) {
			throw new IllegalArgumentException(
					"context should not be null in resume Method");
		}
		throwIfNotOnMainThread("Analy7477 resume");

	}

	public void pause(Context context) {
		// Only enforces the main-thread rule; the context is not read.
		throwIfNotOnMainThread("Analy7477 pause");
	}

	public void destroy(Activity context) {
		throwIfNotOnMainThread("Analy7477 destroy");
		// The activity is only queried with isTaskRoot and the answer is not kept, so a null
		// activity throws NullPointerException here.
		context.isTaskRoot();

	}

}
