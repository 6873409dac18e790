/*
 * Declares the Retrofit GET endpoints the statistics client calls, one per event: version,
 * install, login, register, tourist, phone login, role info, payment, trial login and logout, plus
 * result-code constants for reading responses. Each method sends every entry of its params map as
 * a query parameter on a path resolved against the Retrofit base URL. Each returns an unsent Call
 * whose body is parsed into ObjBean<DefaultBean>, and nothing goes out until the caller executes
 * or enqueues it. The constants are implicitly public static final, as all interface fields are.
 */
package com.lanrenia.sdk.analy.net;

import com.lanrenia.sdk.analy.bean.DefaultBean;
import com.lanrenia.sdk.analy.bean.ObjBean;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * 1-网络服务请求</br>
 */
public interface CpsService {

    /**200 请求正常*/
    public int REQUEST_OK = 200;
    /**404 请求非法*/
    public int REQUEST_ILLEGAL = 404;
    /**-101 缺少参数*/
    public int PARAMS_LACK = -101;
    /**-102 签名错误*/
    public int SIGN_ERROR = -102;
    /**-103 安装已存在*/
    public int INSTALL_EXIST = -103;


    /**
     * 1.2-版本统计</br>
     */
    @GET("index/sdk")
    public Call<ObjBean<DefaultBean>> versionCount(@QueryMap Map<String, String> params);

    /**
     * 1.3-设备统计</br>
     */
    @GET("user/install")
    public Call<ObjBean<DefaultBean>> deviceCount(@QueryMap Map<String, String> params);


	/**
	 * 登录统计 </br>
	 */
	@GET("user/login")
	public Call<ObjBean<DefaultBean>> loginCount(@QueryMap Map<String, String> params);


	/**
	 * 注册统计 </br>
	 */
	@GET("user/register")
	public Call<ObjBean<DefaultBean>> rgtCount(@QueryMap Map<String, String> params);


	/**
	 * 游客统计 </br>
	 */
	@GET("user/login_trial")
	public Call<ObjBean<DefaultBean>> touristCount(@QueryMap Map<String, String> params);

	/**
	 * 手机号注册统计 </br>
	 */
	@GET("user/phoneLogin")
	public Call<ObjBean<DefaultBean>> loginByPhone(@QueryMap Map<String, String> params);

	/**
	 * 用户信息上传
	 */
	@GET("user/roleinfo_v1")
	public Call<ObjBean<DefaultBean>> roleInfoUpload(@QueryMap Map<String, String> params);


	/**
	 * 充值统计 </br>
	 */
	@GET("pay/paylog")
	public Call<ObjBean<DefaultBean>> payCount(@QueryMap Map<String, String> params);


	/**
	 * 试玩登录统计 </br>
	 */
	@GET("user/tryplay")
	public Call<ObjBean<DefaultBean>> deviceLoginCount(@QueryMap Map<String, String> params);


	/**
	 * 注销  登出 </br>
	 */
	@GET("user/logout")
	public Call<ObjBean<DefaultBean>> logoutCount(@QueryMap Map<String, String> params);

	/**
	 * Takes the same params map and returns the same response shape as the statistics calls above.
	 */
	@GET("testapi")
	public Call<ObjBean<DefaultBean>> testApi(@QueryMap Map<String, String> params);


}
