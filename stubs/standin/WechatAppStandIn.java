/*
 * Stand-in for the WeChat app, which Robolectric has not installed (so the real SDK sends
 * nothing). Its IWXAPI, put into WechatUtils.api, keeps the requests that pass the SDK's own
 * checks; answer() gives the intent with which WeChat opens the app's WXEntryActivity, whose
 * handleIntent call then hands the response to the activity's onResp.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class WechatAppStandIn implements InvocationHandler {

	public final List<BaseReq> requests = new ArrayList<>();

	public final IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class}, this);

	private final int supportApi;

	/**
	 * @param supportApi the WeChat version's API level, as getWXAppSupportAPI reports it
	 */
	public WechatAppStandIn(int supportApi) {
		this.supportApi = supportApi;
	}

	/**
	 * Answers the last request with resp (its transaction is the request's, as WeChat echoes it).
	 */
	public Intent answer(Context context, BaseResp resp) {
		resp.transaction = requests.get(requests.size() - 1).transaction;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		return new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity").putExtras(bundle);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "isWXAppInstalled":
			case "registerApp":
				return true;
			case "getWXAppSupportAPI":
				return supportApi;
			case "sendReq":
				return ((BaseReq) args[0]).checkArgs() && requests.add((BaseReq) args[0]);
			case "handleIntent":
				return handle(((Intent) args[0]).getExtras(), (IWXAPIEventHandler) args[1]);
			default:
				return method.getReturnType() == boolean.class ? false : null;
		}
	}

	private static boolean handle(Bundle bundle, IWXAPIEventHandler handler) {
		BaseResp resp;
		switch (bundle == null ? 0 : bundle.getInt("_wxapi_command_type")) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				resp = new SendAuth.Resp(bundle);
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				resp = new SendMessageToWX.Resp(bundle);
				break;
			case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT:
				resp = new WXOpenCustomerServiceChat.Resp(bundle);
				break;
			default:
				return false;
		}
		handler.onResp(resp);
		return true;
	}
}
