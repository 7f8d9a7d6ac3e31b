/*
 * Receives WeChat SDK results and routes each one to the JavaScript callback that WechatUtils
 * parked in a static field. onCreate and onNewIntent hand the intent to the shared
 * WechatUtils.api, which calls back onResp. onResp picks a branch by response type and then
 * finishes the activity whatever the outcome. Callbacks are never cleared here, so each stays set
 * until WechatUtils replaces it.
 */
package co.alrorex.jiafen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.alrorex.jiafen.WechatUtils;

import com.facebook.react.bridge.Callback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static Callback shareCallback;

	public static Callback authCallback;

	public static Callback chatCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// getIntent 为上一个activity传递过来的intent
			Intent intent = getIntent();

			// Needs api already built by regToWx; any exception, including api still being null,
			// is only printed.
			WechatUtils.api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent before it is handled.
		setIntent(intent);
		WechatUtils.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {}

	/**
	 * 发送到微信请求的响应结果
	 *
	 */
	@Override
	public void onResp(BaseResp resp) {

		// 分享结果
		if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX && WXEntryActivity.shareCallback != null) {
			
			// errCode 0 means success, so JavaScript gets true; any other code gives false.
			WXEntryActivity.shareCallback.invoke(resp.errCode == 0);
		}
		
		// oauth逻辑
		else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == 0) {

			// Auth responses with a nonzero errCode skip this branch and get no code below.
			final SendAuth.Resp sendResp = (SendAuth.Resp) resp;

			// 判断是否为本次请求
			if (sendResp.state.equals(WechatUtils.STATE_AUTH)) {
				if (WXEntryActivity.authCallback != null) {

					WXEntryActivity.authCallback.invoke(sendResp.code);
				}
			}
		// A cancelled or denied login reaches the callback without a code.
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && WXEntryActivity.authCallback != null) {

			WXEntryActivity.authCallback.invoke((Object) null);
		// 客服会话结果
		} else if (resp.getType() == ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT && WXEntryActivity.chatCallback != null
		) {

			WXEntryActivity.chatCallback.invoke(resp.errCode == 0);
		}

		// 结束activity
		finish();
	}
}
