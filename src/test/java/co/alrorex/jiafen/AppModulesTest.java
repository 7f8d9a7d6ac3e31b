/*
 * Robolectric tests of the app's React Native modules, WeChat bridge, push receiver, clipboard and
 * cutout helper. A ReactHostStandIn built for each test records the registered modules, view
 * managers and emitted events. A WechatAppStandIn records the requests sent to WeChat and builds
 * the intent that hands a response to WXEntryActivity. A typical flow is that a module call sends
 * a request, the test creates WXEntryActivity with a response, and the module's callback appends
 * to results.
 */
package co.alrorex.jiafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.WindowManager;

import co.alrorex.jiafen.jpush.PushMessageReceiver;
import co.alrorex.jiafen.wxapi.WXEntryActivity;

import cn.jpush.android.api.NotificationMessage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.reactnativecommunity.clipboard.ClipboardModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ReactHostStandIn;
import standin.WechatAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {

	private ReactHostStandIn host;

	/**
	 * With a value one lower, used in the customer-service test, no chat request is sent.
	 */
	private final WechatAppStandIn wechatApp = new WechatAppStandIn(671090490);

	private final List<Object> results = new ArrayList<>();

	/**
	 * Only the first argument of each callback invocation is kept.
	 */
	private final Callback callback = args -> results.add(args[0]);

	@Before
	public void setUp() throws Exception {
		host = new ReactHostStandIn(RuntimeEnvironment.getApplication());
		// Activities that earlier tests started stay counted in the static.
		ForegroundChecker.startedActivities = 0;
	}

	private WechatUtils wechat() {
		// The api field is static and shared, so it is pointed at this test's recorder before the
		// module is used.
		WechatUtils.api = wechatApp.api;
		return (WechatUtils) host.modules.get("WechatUtils");
	}

	private void answer(BaseResp resp, int errCode) {
		resp.errCode = errCode;
		// Creating the activity with this intent delivers the response the way WeChat would.
		Robolectric.buildActivity(WXEntryActivity.class, wechatApp.answer(RuntimeEnvironment.getApplication(), resp)).create();
	}

	private SendAuth.Resp auth(String code, String state) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		resp.state = state;
		return resp;
	}

	private WXMediaMessage sentMessage(int index) {
		// The cast holds only for share requests.
		return ((SendMessageToWX.Req) wechatApp.requests.get(index)).message;
	}

	@Test
	public void startRegistersPackagesAndWechat() {
		assertTrue(host.modules.keySet().containsAll(Arrays.asList("AppUtils", "DownloadApkUtils", "WechatUtils", "GeetestModule", "RNCClipboard", "RNQingluanAnalytics")));
		assertTrue(host.viewManagers.contains("CustomWebView"));
		assertFalse(host.lazyModules.isEmpty());
		// The exported constant reads false in this environment.
		assertEquals(false, ((WechatUtils) host.modules.get("WechatUtils")).getConstants().get("isWXAppInstalled"));
	}

	@Test
	public void loginPassesCodeOnlyForSuccessWithMatchingState() {
		wechat().sendAuthToWechat(callback);
		SendAuth.Req req = (SendAuth.Req) wechatApp.requests.get(0);
		assertEquals("snsapi_userinfo", req.scope);
		// A response whose state does not match the request gets no callback at all, so results
		// ends with two entries, not three.
		answer(auth("wrong-state", "other"), 0);
		answer(auth("denied", req.state), -4);
		answer(auth("granted", req.state), 0);
		// A denied login answers without a code.
		assertEquals(Arrays.asList(null, "granted"), results);
	}

	@Test
	public void webPageShareSendsLauncherThumbAndReportsResult() {
		wechat().shareToWechat(0, "https://example.com/a", "title", "text", null, callback);
		WXMediaMessage message = sentMessage(0);
		assertEquals("https://example.com/a", ((WXWebpageObject) message.mediaObject).webpageUrl);
		// The thumb is a 150-pixel-wide image taken from the launcher icon.
		assertEquals(150, BitmapFactory.decodeByteArray(message.thumbData, 0, message.thumbData.length).getWidth());
		answer(new SendMessageToWX.Resp(), 0);
		answer(new SendMessageToWX.Resp(), -2);
		// An error code of 0 reports true, and -2 reports false.
		assertEquals(Arrays.asList(true, false), results);
	}

	@Test
	public void imageShareThumbFitsWechatLimits() {
		Bitmap image = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		String base64 = Base64.getEncoder().encodeToString(png.toByteArray());
		// The same PNG is sent once as a data URI and once as bare Base64, and both must decode.
		wechat().shareImageToWechat(1, "data:image/png;base64," + base64, callback);
		wechat().shareImageToWechat(1, base64, callback);
		for (int i = 0; i < 2; i++) {
			WXMediaMessage message = sentMessage(i);
			assertTrue(message.mediaObject instanceof WXImageObject);
			// A 1600×1200 source must shrink to a thumb of at most 32768 bytes and at most 320
			// pixels wide.
			assertTrue(message.thumbData.length <= 32 * 1024);
			assertTrue(BitmapFactory.decodeByteArray(message.thumbData, 0, message.thumbData.length).getWidth() <= 320);
		}
	}

	@Test
	public void customerServiceChatIsSentOnlyWhenSupported() {
		wechat().chatToWechatService(callback);
		assertTrue(wechatApp.requests.get(0) instanceof WXOpenCustomerServiceChat.Req);
		answer(new WXOpenCustomerServiceChat.Resp(), 0);
		assertEquals(Arrays.asList(true), results);

		WechatAppStandIn oldWechat = new WechatAppStandIn(671090489);
		// Here the API level is one below the instance used above, and the chat call must send
		// nothing.
		WechatUtils.api = oldWechat.api;
		((WechatUtils) host.modules.get("WechatUtils")).chatToWechatService(callback);
		assertTrue(oldWechat.requests.isEmpty());
	}

	@Test
	public void pushEmitsOnArrivalAndOnOpenOnlyInForeground() {
		PushMessageReceiver receiver = new PushMessageReceiver();
		// Extras that are null, empty or an empty object emit nothing on arrival.
		for (String blank : new String[] {null, "", "{}"}) {
			NotificationMessage message = new NotificationMessage();
			message.notificationExtras = blank;
			receiver.onNotifyMessageArrived(RuntimeEnvironment.getApplication(), message);
		}
		NotificationMessage message = new NotificationMessage();
		message.notificationExtras = "{\"orderId\":\"42\"}";
		receiver.onNotifyMessageArrived(RuntimeEnvironment.getApplication(), message);
		receiver.onNotifyMessageOpened(RuntimeEnvironment.getApplication(), message);
		// The arrival emits one event, while the open emits nothing, since setUp left no started
		// activity.
		assertEquals(1, host.events.size());

		// A started activity raises the foreground count, so the next open is emitted with the
		// extras as they arrived.
		ActivityController<WXEntryActivity> activity = Robolectric.buildActivity(WXEntryActivity.class).create().start();
		receiver.onNotifyMessageOpened(RuntimeEnvironment.getApplication(), message);
		activity.stop();
		assertEquals(Arrays.asList("emit", "JIAFEN_PUSH", message.notificationExtras), host.events.get(1));
		assertEquals(2, host.events.size());
	}

	@Test
	public void clipboardReturnsWhatWasSet() {
		ClipboardModule clipboard = (ClipboardModule) host.modules.get("RNCClipboard");
		clipboard.setString("invite JF42");
		// Any method called on this proxy records its first argument, so the value passed to
		// resolve lands in results.
		clipboard.getString((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, args) -> results.add(args[0])));
		assertEquals(Arrays.asList("invite JF42"), results);
	}

	@Test
	public void cutoutModeIsWrittenIntoLayoutParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// The helper writes the given mode straight into the layout params field.
		DisplayCutoutHelper.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
	}
}
