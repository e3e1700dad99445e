/*
 * Receives the WeChat SDK's callbacks for login and share requests and passes each result to the
 * static IAPWeChat methods, then closes itself. A successful authorization hands its code to
 * IAPWeChat.accessToken, which carries the login on over HTTP; any other outcome is reported at
 * once.
 */
package com.pelvavik.yzchz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybelix.pluginsdk.IAPWeChat;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler  {
	private static final String LOG_TAG = "WXEntryActivity";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This relies on IAPWeChat.configDeveloperInfo having run, because getWXAPI returns null
        // until then; handleIntent calls back into onReq or onResp.
        IAPWeChat.getWXAPI().handleIntent(getIntent(), this);
    }
    
    
    @Override
	protected void onNewIntent(Intent intent) {  
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent matched to the callback being handled when
		// the activity is reused.
		setIntent(intent);
		IAPWeChat.getWXAPI().handleIntent(intent, this);
		}

	@Override
	// 发送到微信请求的响应结果  
	// 获取用户信息  
	public void onResp(BaseResp resp) {
		Log.d(LOG_TAG,"public void onResp(BaseResp resp)");
		if (resp instanceof SendAuth.Resp) { 
						
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){
				String code = ((SendAuth.Resp) resp).code;
				Log.d(LOG_TAG,"Auth ok");
				IAPWeChat.accessToken(code);
			}else{
				// Every non-OK auth code, whether a cancel or a denial, is reported as result 2
				// with an empty token and openID.
				IAPWeChat.loginResult(2,"","");
				Log.d(LOG_TAG,"Auth cancel");
			}
			
		} else if(resp instanceof SendMessageToWX.Resp) {
			if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
				IAPWeChat.shareResult(0,"分享成功");
			} else{
				IAPWeChat.shareResult(2,"");	
				Log.d(LOG_TAG,"share cancel");
			}

		} 
		finish();
	}
	
	@Override
	public void onReq(BaseReq req) {
		Log.d(LOG_TAG,"public void onReq(BaseReq req)");
		switch (req.getType()) {
		default:
			break;
		}
		finish();
		
	}
}
