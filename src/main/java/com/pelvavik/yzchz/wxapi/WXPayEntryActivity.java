/*
 * Receives the WeChat SDK's payment callbacks, turns the response code into a result for
 * IAPWeChat.payResult, then closes itself. Requests arriving from WeChat are only logged.
 */
package com.pelvavik.yzchz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybelix.pluginsdk.IAPWeChat;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String LOG_TAG = "WXPayEntryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IAPWeChat.getWXAPI().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Same dispatch as onCreate, for a reused activity; setIntent runs first so getIntent
		// stays current.
		IAPWeChat.getWXAPI().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(LOG_TAG, "public void onReq(BaseReq req)");
		switch (req.getType()) {
		default:
			break;

		}
		finish();
	}

	// Receive the response, go to the payment callback.
	@Override
	public void onResp(BaseResp resp) {
		Log.d(LOG_TAG, "public void onResp(BaseResp resp)");

		Log.d(LOG_TAG, Integer.toString(resp.errCode));
		// 5 is the WeChat pay command type
		if (resp.getType() == 5) {

			// ERR_OK maps to result 0, code -2 to result 2 with an empty message, and every other
			// code to result 1. Responses of any other type are ignored, but the activity still
			// finishes.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				IAPWeChat.payResult(0, "支付成功");
				Log.d(LOG_TAG, "pay success");

			} else if (resp.errCode == -2) {
				IAPWeChat.payResult(2, "");	
				Log.d(LOG_TAG, "pay cancel");

			} else {
				IAPWeChat.payResult(1, "支付失败");	
				Log.d(LOG_TAG, "pay fail");
			}

		}
		finish();

	}

}
