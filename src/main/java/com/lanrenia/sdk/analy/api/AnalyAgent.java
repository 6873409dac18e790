/*
 * Collects game analytics events on Android and posts each one as a signed field map to a remote
 * statistics service through Retrofit. One shared instance, reached through getInstance on the
 * main thread, keeps the game id, signing key, channel and device uuid that init stores, along
 * with the Retrofit service that init builds. Because of this, init must run before any report
 * method. Each report method fills a HashMap with the stored values, the caller's arguments and a
 * millisecond timestamp, signs the map with AppUtil.makeSign and the key, adds the signature, and
 * enqueues the call on the matching CpsService endpoint. Outcomes only reach the log: a missing
 * body, a code other than CpsService.REQUEST_OK or a transport failure is logged, and nothing is
 * returned to the caller.
 */
package com.lanrenia.sdk.analy.api;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.lanrenia.sdk.analy.bean.DefaultBean;
import com.lanrenia.sdk.analy.bean.ObjBean;
import com.lanrenia.sdk.analy.cfg.AppConfig;
import com.lanrenia.sdk.analy.net.CpsService;
import com.lanrenia.sdk.analy.util.AnalyLogger;
import com.lanrenia.sdk.analy.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Description: 统计SDk对外统一接口
 */
public class AnalyAgent {
    /**
     * The SDK's own version; versionCount sends it as cpssdk_vercode and cpssdk_vername next to
     * the game's own version values.
     */
    public static final int VERSION_CODE = 120;//sdk version code
    public static final String VERSION_NAME = "1.2.0";
    /**
     * Lazily created shared instance, assigned once by getInstance and never cleared in this
     * class.
     */
    private static AnalyAgent mInstance;
    /**
     * Assigned only in init, yet every report method dereferences it, so a report called before
     * init throws NullPointerException.
     */
    private CpsService mCPSService;
    private String mAppId;
    /**
     * Passed to AppUtil.makeSign for each request's signature; it is never placed in the request
     * map itself.
     */
    private String mTGKey;
    private String mChannel;
    /**
     * Device identifier, sent as "device" by most reports and as "device_uuid" by versionCount.
     */
    private String mUUID;
    private Context mContext;
    
    private final String TAG_LOG = "AnalyAgent";
    private final AnalyLogger mLog = AnalyLogger.getLogger(TAG_LOG, "AnalyAgent");
    
    private AnalyAgent(){}
    
    /**
     * The main-thread check runs before the null test, so even the first call, the one that
     * creates the instance, throws IllegalStateException when made off the main thread.
     */
    public static AnalyAgent getInstance(){
        throwIfNotOnMainThread("AnalyAgent getInstance()");
        if (mInstance == null) {
            synchronized (AnalyAgent.class) {
                if(mInstance == null)   mInstance = new AnalyAgent();
            }
        }
        return mInstance;
    }
    
    /**
     * 初始化接口，保存游戏id、签名key、渠道和设备uuid，并创建上报服务
     *
     * @param context
     */
    public void init(Context context, String gameId,String key,String channel,String uuid) {
       // The level follows AppConfig.enabled, the same flag setDeubg writes, so a setDeubg call
       // made before init is kept: true gives level 1 and false gives level 4.
       if(AppConfig.enabled){
           AnalyLogger.setLevel(1);
       }else{
           AnalyLogger.setLevel(4);
       }
        mLog.debug("AnalyAgent begin-->log level=="+AnalyLogger.getLevel());
        mLog.debug("versionName=="+AnalyAgent.VERSION_NAME);
        // Each call overwrites the stored values and replaces mCPSService, so a second init makes
        // later reports use the new key and ids.
        mContext = context;
        this.mAppId = gameId;
        this.mTGKey = key;
        this.mChannel = channel;
        this.mUUID = uuid;
        
        // Retrofit requires a base URL that ends in "/"; the endpoint paths declared in CpsService
        // are resolved relative to it.
        String BASE_URL = "https://tg.analytics.example/mtj/index.php/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mCPSService = retrofit.create(CpsService.class);
        
    }
    
    /**
     * <pre>
     * 设置日志是否可使用
     * 开启为[true]，关闭则为[false]
     * </pre>
     * @param enabled
     */
    public void setDeubg(boolean enabled) {
        // Writing the shared flag means a later init keeps this choice instead of resetting it.
        AppConfig.enabled = enabled;
        if(enabled){
            AnalyLogger.setLevel(1);
        }else{
            AnalyLogger.setLevel(4);
        }
        mLog.debug("log level change=="+AnalyLogger.getLevel());
    }

    /**
     * Compares the calling thread's Looper with the main Looper; a worker thread with no Looper
     * gets null from myLooper and also fails. methodSignature only labels the exception message.
     */
    private static void throwIfNotOnMainThread(String methodSignature) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(methodSignature + " must be invoked from the main thread.");
        }
    }
    
    
    /**
     * 设备信息收集接口
     * @param imei
     * @param mac
     * @param androidId
     */
    public void deviceCount(String imei,String mac,String androidId){
        // Same sequence as every report below: build the map, add the timestamp, sign, append
        // "sign", then enqueue.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("os", AppConfig.getInstance().OS);
        map.put("imei", imei);
        map.put("mac", mac);
        map.put("androidid", androidId);
        // Timestamp in milliseconds since the epoch, turned into a decimal string by
        // concatenation; it is part of the signature, so requests made at different milliseconds
        // carry different signatures.
        map.put("time", System.currentTimeMillis() + "");
        // The signature covers every field put so far plus mTGKey, including the caller's imei,
        // mac and androidId. "sign" is added afterwards, so it never signs itself.
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);

        Call<ObjBean<DefaultBean>> callData  = mCPSService.deviceCount(map);
        // enqueue returns at once; Retrofit runs the request on a background thread and, on
        // Android, delivers these callbacks on the main thread.
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				// response.body() is null for a non-2xx HTTP status or an empty body, so only the
				// HTTP status message is logged in that case.
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				// An HTTP success can still carry an application-level failure: only a code equal
				// to REQUEST_OK counts as success, and any other code logs the server's msg.
				if(body.getCode()==CpsService.REQUEST_OK){
		            mLog.info("device collection success");				
				}else{
					mLog.debug(body.getMsg());
				}
			}
			@Override
			public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
				// Network errors, timeouts or a body that Gson cannot parse end up here; the event
				// is logged only, not retried or queued.
				mLog.debug(t.getMessage());
			}
		});
    }
    
    /**
     * 游戏注册接口
     * @param uid
     * @param userName
     */
    public void registerCount(String uid,String userName){
        // Same steps as deviceCount, with the account uid and userName in place of the hardware
        // identifiers; eight fields are signed.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("os", AppConfig.getInstance().OS);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        // Goes to the rgtCount endpoint; the response handling matches deviceCount.
        Call<ObjBean<DefaultBean>> callData  = mCPSService.rgtCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
		            mLog.info("register collection success");				
				}else{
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
     * 登录统计接口
     * @param uid
     * @param userName
     */
    public void loginCount(String uid,String userName){
        // The field set is identical to registerCount; only the endpoint differs.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("os", AppConfig.getInstance().OS);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        Call<ObjBean<DefaultBean>> callData  = mCPSService.loginCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
		            mLog.info("login collection success");				
				}else{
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
     * 试玩统计接口
     * @deprecated
     * @param uid
     * @param userName
     */
    @Deprecated
    public void tryplayCount(String uid,String userName){
    	// Sends the same fields to the same endpoint as deviceLoginCount, so both calls produce
    	// identical requests apart from the timestamp.
    	deviceLoginCount(uid,userName);
    }
    
    /**
     * 登录设备上报
     * @param uid
     * @param userName
     */
    public void deviceLoginCount(String uid,String userName){
        // Same eight signed fields as loginCount, posted to the deviceLoginCount endpoint.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("os", AppConfig.getInstance().OS);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        Call<ObjBean<DefaultBean>> callData  = mCPSService.deviceLoginCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
		            mLog.info("deviceLoginCount collection success");				
				}else{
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
     * 游戏退出接口
     * @param uid
     * @param userName
     */
    public void logoutCount(String uid,String userName){
        // Unlike the login reports, this map has no "os" field, so the signature covers six
        // fields: gid, uid, username, device, channel and time.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        Call<ObjBean<DefaultBean>> callData  = mCPSService.logoutCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
		            mLog.info("logout collection success");				
				}else{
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
     * 游戏退出接口，与logoutCount上报到同一地址
     * @param uid
     * @param userName
     */
    public void exitCollection(String uid,String userName){
        // Builds exactly the same map as logoutCount and posts it to the same logoutCount
        // endpoint, so the server sees the two calls as the same kind of request.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        Call<ObjBean<DefaultBean>> callData  = mCPSService.logoutCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
		            mLog.info("exit collection success");				
				}else{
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
     * 充值统计接口
     * @param uid
     * @param userName
     * @param order  订单号
     * @param payMoney  充值金额
     */
    public void payAnalysis(String uid,String userName,String order,String payMoney){
        // The order id and amount are sent as the caller's strings, unchanged. There is no "os"
        // field, so eight fields are signed.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("orderid", order);
        // No numeric parsing happens here, so whatever format the caller passes, for example
        // "6.00", is what the server receives.
        map.put("paymoney", payMoney);
        map.put("channel", mChannel);
        map.put("device", mUUID);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        Call<ObjBean<DefaultBean>> callData  = mCPSService.payCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
					mLog.info("pay collection success");				
				}else{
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
     * 角色信息上传
     * @param uid
     * @param userName
     * @param serverId      区服ID
     * @param roleLevel     等级
     * @param jsonRoleInfo  需传相关角色信息的json数据
     */
    public void roleinfoCollection(String uid,String userName,String serverId,String roleLevel,String jsonRoleInfo){
        // Carries a server id and level but no device, channel or os fields, unlike the other
        // account reports.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("sid", serverId);
        map.put("level", roleLevel);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        // role is added after signing, so it is not part of the signature
        map.put("role", AppUtil.urlEncode(jsonRoleInfo));
        
        // Posted to the roleInfoUpload endpoint, with the encoded role JSON as an unsigned extra
        // field.
        Call<ObjBean<DefaultBean>> callData  = mCPSService.roleInfoUpload(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
					mLog.info("roleinfo collection success");				
				}else{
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
     * 游客记录接口
     * @param uid
     * @param userName
     */
    public void touristCount(String uid,String userName){
        // Same eight signed fields as loginCount; only the touristCount endpoint differs.
        Map<String, String> map = new HashMap<String,String>();
        map.put("gid", mAppId);
        map.put("uid", uid);
        map.put("username", userName);
        map.put("device", mUUID);
        map.put("channel", mChannel);
        map.put("os", AppConfig.getInstance().OS);
        map.put("time", System.currentTimeMillis() + "");
        final String sign =  AppUtil.makeSign(map,mTGKey);
        map.put("sign", sign);
        
        Call<ObjBean<DefaultBean>> callData  = mCPSService.touristCount(map);
        callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
					mLog.info("touristCount collection success");				
				}else{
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
     * 游戏版本信息上传
     * @param versionCode
     * @param versionName
     */
    public void versionCount(String versionCode,String versionName){
    	Map<String, String> map = new HashMap<String,String>();
    	map.put("gid", mAppId);
    	// The device id goes under "device_uuid" here rather than "device", and the game's version
    	// strings are sent next to the SDK constants, 120 and "1.2.0".
    	map.put("device_uuid", mUUID);
    	map.put("channel", mChannel);
    	map.put("sdk_vercode", versionCode);
    	map.put("sdk_vername", versionName);
    	map.put("cpssdk_vercode", AnalyAgent.VERSION_CODE + "");
    	map.put("cpssdk_vername", AnalyAgent.VERSION_NAME);
    	map.put("os", AppConfig.getInstance().OS);
    	map.put("time", System.currentTimeMillis() + "");
    	final String sign =  AppUtil.makeSign(map,mTGKey);
    	map.put("sign", sign);
    	
    	Call<ObjBean<DefaultBean>> callData  = mCPSService.versionCount(map);
    	callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
					mLog.info("versionCount collection success");				
				}else{
					// A rejected version report is logged at warn level, while the other reports
					// use debug.
					mLog.warn(body.getMsg());
				}
				
			}
			@Override
			public void onFailure(Call<ObjBean<DefaultBean>> call, Throwable t) {
				mLog.debug(t.getMessage());
			}
		});
    }
    
    
    /**
     * 手机登录信息上传
     * @param uid
     * @param userName
     */
    public void loginByPhoneCount(String uid,String userName){
    	// Same fields as loginCount, sent to the loginByPhone endpoint.
    	Map<String, String> map = new HashMap<String,String>();
    	map.put("gid", mAppId);
    	map.put("uid", uid);
    	map.put("username", userName);
    	map.put("device", mUUID);
    	map.put("channel", mChannel);
    	map.put("os", AppConfig.getInstance().OS);
    	map.put("time", System.currentTimeMillis() + "");
    	final String sign =  AppUtil.makeSign(map,mTGKey);
    	map.put("sign", sign);
    	
    	Call<ObjBean<DefaultBean>> callData  = mCPSService.loginByPhone(map);
    	callData.enqueue(new Callback<ObjBean<DefaultBean>>() {
			@Override
			public void onResponse(Call<ObjBean<DefaultBean>> call, Response<ObjBean<DefaultBean>> response) {
	            mLog.info(response.toString());
				ObjBean<DefaultBean> body=response.body();
				if(body == null){
					mLog.debug(response.message());
					return;
				}
				if(body.getCode()==CpsService.REQUEST_OK){
					mLog.info("loginByPhone collection success");				
				}else{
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
     * 在界面的onResume方法内调用；context不能为空，且必须在主线程调用
     * @param context
     */
    public void resume(Context context) {
        // The null check runs before the thread check, so a null context raises
        // IllegalArgumentException even when called off the main thread.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null in resume Method");
        }
        throwIfNotOnMainThread("AnalyAgent resume");
    }
    
    /**
     * 在界面的onPause方法内调用；必须在主线程调用
     * @param context
     */
    public void pause(Context context) {
        // Only enforces the main-thread rule; nothing is recorded or sent.
        throwIfNotOnMainThread("AnalyAgent pause");
    }
    
    /**
     * 在Activity的onDestroy()方法内调用；必须在主线程调用
     * @param activity
     */
    public void destroy(Activity activity) {
        // After the thread check, activity is dereferenced by isTaskRoot, so it must not be null.
        throwIfNotOnMainThread("AnalyAgent destroy");
        
        if(activity.isTaskRoot()) {
            
        }
        
    }

}
