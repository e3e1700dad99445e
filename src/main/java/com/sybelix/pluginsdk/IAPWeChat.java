/*
 * Bridges the WeChat SDK to the plugin wrappers for login, payment and sharing. All state is
 * static. The constructor records the activity and instance, and configDeveloperInfo must then
 * create and register the shared IWXAPI before any other call can use it. Requests go out through
 * api.sendReq on the main thread or a worker thread. Replies arrive in the wxapi entry activities,
 * which call the static payResult, shareResult, accessToken and loginResult methods; these post
 * the outcome to PayWrapper, ShareWrapper or UserWrapper on the main thread. Login takes two HTTP
 * GETs: the code is traded for a token, then the token for the user profile.
 */
package com.sybelix.pluginsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.modelbiz.JumpToBizWebview;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPWeChat implements InterfaceBase, InterfaceUser,
		InterfacePay, PluginListener, InterfaceShare {
	static private final String LOG_TAG = "IAPWeChat";
	/**
	 * These are static so the static callbacks can reach the activity and the instance;
	 * constructing a second instance overwrites both.
	 */
	private static Activity mContext = null;
	private static IAPWeChat mWechat = null;
	private static boolean bDebug = false;
	/**
	 * Stays null until configDeveloperInfo runs, and every sendReq call and getWXAPI caller
	 * depends on it being set.
	 */
	private static IWXAPI api = null;

	/**
	 * These are defaults. configDeveloperInfo replaces both when an apiurl base is supplied,
	 * appending the same two paths to it.
	 */
	private static String urlWechat = "https://api.weixin.qq.com/sns/oauth2/access_token";
	private static String urlUserInfo = "https://api.weixin.qq.com/sns/userinfo";
	private static String appid = null;
	private static String appSecret = null;

	public static IWXAPI getWXAPI() {
		return api;
	}

	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	/**
	 * Debug lines appear only after setDebugMode(true), while LogE always logs.
	 */
	protected static void LogD(String msg) {
		if (bDebug)
			Log.d(LOG_TAG, msg);
	}

	public IAPWeChat(Context context) {
		// The cast throws ClassCastException unless the context is an Activity.
		mContext = (Activity) context;
		mWechat = this;
	}

	@Override
	public void configDeveloperInfo(final Hashtable<String, String> devInfo) {
		LogD("configDeveloperInfo invoked " + devInfo.keySet().toString());
		// The work is posted to the main thread, so the fields may still be unset when this method
		// returns.
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reads the keys appid, secret and the optional apiurl; a missing key leaves
					// its field null.
					appid = devInfo.get("appid");
					appSecret = devInfo.get("secret");
					String apiurl = devInfo.get("apiurl");
					if (apiurl != null) {
						urlWechat = apiurl + "/sns/oauth2/access_token";
						urlUserInfo = apiurl + "/sns/userinfo";
					}
					api = WXAPIFactory.createWXAPI(mContext, appid, true);
					if (api == null) {
						LogD("configDeveloperInfo err api==null ");
					} else {
						// The instance joins PluginWrapper's listeners only when registration
						// succeeds; on failure nothing is reported to the caller.
						boolean breg = api.registerApp(appid);
						if (breg) {
							LogD("ConfigDeveloperInfo result: " + breg);
							PluginWrapper.addListener(mWechat);
						}
					}
				} catch (Exception e) {
					LogE("Developer info parse error!", e);
				}
			}
		});
	}

	@Override
	public void pluginLogin(Hashtable<String, String> info) {
		LogD("pluginLogin invoked " + info.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					SendAuth.Req req = new SendAuth.Req();
					// Asks for the userinfo scope. WeChat answers in WXEntryActivity.onResp, which
					// starts accessToken with the returned code.
					req.scope = "snsapi_userinfo";
					req.state = "Android";
					// If configDeveloperInfo has not run, api is null; the resulting exception is
					// caught and only logged, and no login result is reported.
					api.sendReq(req);
				} catch (Exception e) {
					LogE("Login info parse error!", e);
				}
			}
		});
	}

	/**
	 * Sends a JumpToBizWebview request with webType 0 and strInfo as the target user name;
	 * failures, including a null api, are only logged.
	 */
	public void Attention(final String strInfo) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					JumpToBizWebview.Req req = new JumpToBizWebview.Req();
					req.toUserName = strInfo;
					req.webType = 0;
					api.sendReq(req);

				} catch (Exception e) {
					LogE("Attention sendReq error!", e);
				}
			}
		});
	}

	/**
	 * Opens the profile of strId through JumpToBizProfile with profileType 0; no result is
	 * reported to any wrapper.
	 */
	public void gotoPublicWechat(final String strId) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					JumpToBizProfile.Req req = new JumpToBizProfile.Req();
					req.toUserName = strId;
					req.profileType = 0;
					req.extMsg = "extMsg";
					api.sendReq(req);

				} catch (Exception e) {
					LogE("Login info parse error!", e);
				}
			}
		});

	}

	@Override
	public void payForProduct(final Hashtable<String, String> productInfo) {
		LogD("payForProduct invoked " + productInfo.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					PayReq request = new PayReq();
					// appid comes from configDeveloperInfo, and every other field is copied
					// unchanged from productInfo, so the caller must supply the signature because
					// nothing here computes one. A missing key becomes a null field.
					request.appId = appid;
					// The inner catch absorbs any send failure with only a stack trace, so the
					// outer catch sees only errors from building the PayReq.
					try {
						request.partnerId = productInfo.get("partnerid");
						request.prepayId = productInfo.get("prepayid");
						request.nonceStr = productInfo.get("noncestr");
						request.timeStamp = productInfo.get("timestamp");
						request.packageValue = productInfo.get("package");
						request.sign = productInfo.get("sign");
						api.sendReq(request);
						LogD("发起微信支付申请");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					LogE("Product info parse error!", e);
				}
			}
		});
	}

	/**
	 * Called by WXPayEntryActivity with 0 for success, 1 for failure and 2 for cancel.
	 */
	public static void payResult(final int ret, final String msg) {
		LogD("Wechat PayResult : msg:" + msg);
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				PayWrapper.onPayResult(mWechat, ret, msg);
				LogD("Wechat onPayResult : " + ret + " msg : " + msg);
				// The app is unregistered from WeChat after every reported result; it is
				// registered again only by configDeveloperInfo.
				api.unregisterApp();
			}
		});
	}

	/**
	 * Encodes at full JPEG quality. Recycling happens only after compress has read the pixels, and
	 * when needRecycle is true the bitmap cannot be used afterward.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp,final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void SDKQuit() {
		getQuitIntent(true);
	}
	private Intent getQuitIntent(final boolean isLandScape) {
		return null;
	}

	public void UpdatePayInfo(JSONObject info) {
		LogD("UpdatePayInfo invoked! Info : " + info.toString());
	}

	/**
	 * Token form, used by WXEntryActivity for cancellation (2) and by the HTTP handlers for
	 * failure (1), always with empty strings. Hashtable rejects null values, so a null argument
	 * would throw.
	 */
	public static void loginResult(final int ret, final String accessToken,
			final String openID) {
		LogD("Wechat loginResult : accessToken:" + accessToken);
		LogD("Wechat loginResult : openID:" + openID);
		final Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("accessToken", accessToken);
		info.put("openID", openID);
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				UserWrapper.onLoginResult(mWechat, ret, info);
				LogD("Wechat loginResult : " + ret + " info : " + info);
			}
		});
	}

	/**
	 * Profile form, reached with result 0 once accessUserInfo has the user's details; sex is
	 * stored as its decimal string.
	 */
	public static void loginResult(final int ret,final String unionid,final String nickname,final int sex,final String headurl){

		LogD("Wechat loginResult : unionid:"+unionid);
		LogD("Wechat loginResult : nickname:"+nickname);
		LogD("Wechat loginResult : sex:"+sex);
		LogD("Wechat loginResult : headurl:"+headurl);
		
		final Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("unionid", unionid);
		info.put("nickname", nickname);
		info.put("sex",String.valueOf(sex));
		info.put("headurl",headurl);
		
		PluginWrapper.runOnMainThread(new Runnable()
		{
			@Override
			public void run() {
				UserWrapper.onLoginResult(mWechat, ret, info);
				LogD("Wechat loginResult : "+ret+" info : "+info);
			}
			
		});
	}
	
	@Override
	public void share(final Hashtable<String, String> cpInfo) {
		LogD("WeChat: share " + cpInfo.toString());
		// A fresh IWXAPI is built only to check whether WeChat is installed, and the share itself
		// goes out through the shared api. A null tempApi reports nothing to ShareWrapper.
		final IWXAPI tempApi = WXAPIFactory.createWXAPI(mContext, appid, true);
		if (tempApi == null) {
			LogD("share: err tempApi==null ");
		} else if (tempApi.isWXAppInstalled() == false) {
			LogD("WeChat no inStall ");
			ShareWrapper.onShareResult(mWechat, 1, "没有安装微信");
		} else {
			// Sharing runs on a new thread because sharePicture and shareWebPage may download
			// images. An unknown type does nothing and reports no result.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String str_type = cpInfo.get("type");
						if (str_type.equals("word")) {
							shareText(cpInfo);
						} else if (str_type.equals("pic")) {
							sharePicture(cpInfo);
						} else if (str_type.equals("url")) {
							shareWebPage(cpInfo);
						}
					} catch (Exception e) {
						// A null type, a non-numeric scene in shareText or a null api all end up
						// here as share result 1.
						LogE("Login info parse error!", e);
						shareResult(1, "分享失败");
					}
				}
			}).start();
		}
	}

	private void shareText(Hashtable<String, String> cpInfo) {
		LogD("WeChat: shareText " + cpInfo.toString());
		String str_text = cpInfo.get("text");
		String str_totype = cpInfo.get("scene");
		WXTextObject textObj = new WXTextObject();
		textObj.text = str_text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = str_text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// The scene must be a decimal integer string, because Integer.valueOf throws otherwise.
		req.scene = Integer.valueOf(str_totype);
		api.sendReq(req);
	}

	/**
	 * Byte limits: 32767 for the thumbnail and 150000 for the full image.
	 */
	private static final int IMAGE_SIZE = 0x7FFF;
	private static final int IMAGE_FILE_SIZE = 150000;

	/**
	 * Thumbnails are always 128x72, whatever the source aspect ratio.
	 */
	private static final int THUMB_WIDTH = 128;
	private static final int THUMB_HEIGHT = 72;

	private void sharePicture(Hashtable<String, String> cpInfo) {
		LogD("WeChat: sharePicture " + cpInfo.toString());
		String str_path = cpInfo.get("imageUrl");
		String str_totype = cpInfo.get("scene");
		try {
			Bitmap bmp;
            // Any path containing http is downloaded, and everything else is read as a local file.
            // A failed download or decode leaves bmp null, so the compress below throws into the
            // catch.
            if(str_path.contains("http")|| str_path.contains("https")){
                    bmp = getBitBitmap(str_path);
            }else{
                    bmp= BitmapFactory.decodeFile(str_path);
            } 
			ByteArrayOutputStream outputSource = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputSource);
			// Trace of the qualities tried: 100 again, then 90 down to 20 in steps of 10, then 10,
			// 7, 4 and 1. The loop ends at options -2 even if the data is still over 150000 bytes.
			int options = 100;
			// lower the JPEG quality until the image fits the size limit
			while ( outputSource.toByteArray().length > IMAGE_FILE_SIZE && options > 0)
			{
					if ( options <= 10)
					{
							outputSource.reset();
							bmp.compress(Bitmap.CompressFormat.JPEG, options, outputSource);
							options = options - 3;
					}
					else
					{
							outputSource.reset();
							bmp.compress(Bitmap.CompressFormat.JPEG, options, outputSource);
							options = options - 10;
					}
			}
			byte[] dataArray = outputSource.toByteArray();
			LogD("WeChat: dataArray: " + dataArray.length);
			WXImageObject imgObj = new WXImageObject(dataArray);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			outputSource.close();
			
			// Scaled from the original bitmap, which must happen before bmp is recycled below.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, THUMB_HEIGHT, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
			options = 100;
			// The loop stops once options reaches 10, so the lowest thumbnail quality tried is 20
			// and the result may still exceed 32767 bytes.
			while ( output.toByteArray().length > IMAGE_SIZE && options != 10)
			{				
				output.reset();
				thumbBmp.compress(Bitmap.CompressFormat.JPEG, options,
								output);
				options -= 10;
			}
			
			// Both bitmaps are recycled only after their last compress.
			bmp.recycle();
			thumbBmp.recycle();

			byte[] result = output.toByteArray();
			output.close();
			msg.thumbData = result;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = Integer.valueOf(str_totype);
			api.sendReq(req);
			
		} catch (Exception e) {
			LogE("createPackageContext error!", e);
			shareResult(1, "分享失败");
		}
		
	}

	private void shareWebPage(Hashtable<String, String> cpInfo) {
		LogD("WeChat: shareWebPage " + cpInfo.toString());
		String str_title = cpInfo.get("title");
		String str_url = cpInfo.get("url");
		String str_path = cpInfo.get("imageUrl");
		String str_totype = cpInfo.get("scene");
		String str_txt = cpInfo.get("text");

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = str_url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.description = str_txt;
		// An empty or missing title falls back to the text.
		if (str_title != null && str_title.length() > 0) {
			msg.title = str_title;
		} else {
			msg.title = str_txt;
		}

		try {
			Bitmap bmp;

			// With no imageUrl, the page is shared without a thumbnail.
			if (str_path == null) {
				bmp = null;
			} else if (str_path.contains("http")
					|| str_path.contains("https")) {
				bmp = getBitBitmap(str_path);
			} else {
				// a non-URL path is taken as a package name whose assets hold share.png
				Context myContext = mContext
						.createPackageContext(str_path, Context.CONTEXT_IGNORE_SECURITY);
				bmp = BitmapFactory.decodeStream(myContext
						.getResources().getAssets()
						.open("share.png"));				
			}
			if (bmp != null)
				msg.thumbData = bmpToByteArray(bmp, false);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = Integer.valueOf(str_totype);
			api.sendReq(req);
		} catch (Exception e) {
			// A missing package, a missing share.png or a bad scene all report share result 1.
			LogE("createPackageContext error!", e);
			shareResult(1, "分享失败");
		}
	}

	/**
	 * Blocks while downloading; here it is only reached from share's worker thread. Returns null
	 * on any exception or when the stream is not a decodable image.
	 */
	public Bitmap getBitBitmap(String urlPath) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(urlPath);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			LogE("getBitBitmap error!", e);
		}
		return bitmap;
	}


	public static void shareResult(final int ret, final String strMsg)
	{
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Reached from WXEntryActivity with 0 or 2, and from the share methods with 1.
				ShareWrapper.onShareResult(mWechat, ret, strMsg);
				LogD("Wechat shareResult : " + ret + " msg : " + strMsg);
			}
		});
	}


	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		// Undoes the addListener call made in configDeveloperInfo.
		PluginWrapper.removeListener(mWechat);
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public void logout() {
	}

	@Override
	public String getPluginVersion() {
		return "1.1.0";
	}

	@Override
	public String getSDKVersion() {
		return null;
	}

	@Override
	public void setDebugMode(final boolean debug) {
		bDebug = debug;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	/**
	 * First login step: trades the auth code for an access token and openid, using appid and
	 * secret. Only a non-empty openid continues to accessUserInfo. A missing key throws
	 * JSONException and reports result 1, while an empty openid reports nothing.
	 */
	public static void accessToken(final String code) {
		LogD("IAPWeChat accessToken invoked");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("appid", appid);
		params.put("secret", appSecret);
		params.put("code", code);
		params.put("grant_type", "authorization_code");

		httpClient.get(urlWechat, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String openid = response.getString("openid");
					if (openid != null && !openid.equals("")) {
						String access_token = response.getString("access_token");
						LogD("wechat openid = " + openid);
						LogD("wechat access_token received");
						accessUserInfo(access_token, openid);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loginResult(1, "", "");
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				loginResult(1, "", "");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				loginResult(1, "", "");
			}
		});
	}
	
	/**
	 * Second login step: fetches the profile with lang zh_CN. A missing unionid, nickname,
	 * headimgurl or sex throws JSONException, which is reported as result 1, and HTTP failures
	 * also report 1.
	 */
	public static void accessUserInfo(final String token,final String openid)
	{
		LogD("IAPWeChat accessUserInfo invoked");
		LogD("IAPWeChat accessUserInfo openid = " + openid);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("access_token",token);
		params.put("openid",openid);
		params.put("lang","zh_CN");
		
		httpClient.get(urlUserInfo, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				try{
					String unionid = response.getString("unionid");
					if(unionid != null && !unionid.equals("unionid"))
					{
						String nickname = response.getString("nickname");
						String headimgurl = response.getString("headimgurl");
						int sex = response.getInt("sex");
						LogD("wechat unionid = "+unionid);
						LogD("wechat nickname = "+nickname);
						loginResult(0,unionid,nickname,sex,headimgurl);
					}
					
				}catch(JSONException e)
				{
					e.printStackTrace();
					loginResult(1,"","");
						
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFailure(int statusCode,Header[] headers,
					String responseString,Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				loginResult(1,"","");
			}

			@Override
			public void onFailure(int statusCode,Header[] headers,
					Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				loginResult(1,"","");
			}		
		});
		
	}
	
	/**
	 * Reports through UserWrapper rather than a return value. It sends result 2 with both fields
	 * "1" when WeChat is installed and supports the API, and "2" otherwise; nothing is reported
	 * while api is null.
	 */
	public void isSupported()
	{
		LogD("wechat judge if suported....");
		if(api!=null)
		{
			if(api.isWXAppInstalled() && api.isWXAppSupportAPI())
			{
				loginResult(2,"1","1");
			}else
			{
				loginResult(2,"2","2");
			}
		}else
		{
			LogD("wechat : api is null ");
		}
	}

}
