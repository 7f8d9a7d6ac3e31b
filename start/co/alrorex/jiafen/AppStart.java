/*
 * Reads one JSON input and runs the app's native side in a single pass, in a fixed order. It lists
 * the React modules, then drives WechatUtils through login, a web page share, an image share and a
 * customer-service chat. Each step is answered through answer() before the next step starts. Then
 * it delivers one push notification to PushMessageReceiver, first with no activity started and
 * then with WXEntryActivity started. Last, it round-trips a string through the clipboard module
 * and sets the cutout mode on that activity's window. Request indexes 0, 1 and 2 rely on each
 * earlier call having sent exactly one request, in this order.
 */
package co.alrorex.jiafen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.WindowManager;

import analytics.DatabusClient;

import co.alrorex.jiafen.jpush.PushMessageReceiver;
import co.alrorex.jiafen.wxapi.WXEntryActivity;

import cn.jpush.android.api.NotificationMessage;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.reactnativecommunity.clipboard.ClipboardModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ReactHostStandIn;
import standin.WechatAppStandIn;

/**
 * The app's start under Robolectric: MainApplication is built (its onCreate runs), React Native's
 * host part is done by standin.ReactHostStandIn, and the modules are called as the JS side would,
 * with standin.WechatAppStandIn as the WeChat app. Each result is printed. Input: start/example.json
 * or the file named by -Dstart.input.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * Assigned in run before the first answer call, because answer reads it to build the intent
	 * that replies to a request.
	 */
	private WechatAppStandIn wechatApp;

	@Test
	public void run() throws Exception {
		// Every key read below must be present in this JSON with the right type, or getInt,
		// getString or getJSONObject throws JSONException.
		JSONObject in = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("start.input", "start/example.json"))), StandardCharsets.UTF_8));
		// The cast holds only when the application that Robolectric creates for this run is
		// MainApplication.
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		print("analytics client", DatabusClient.getInstance(app));

		ReactHostStandIn host = new ReactHostStandIn(app);
		print("native modules", host.modules.keySet());
		print("view managers", host.viewManagers);
		print("MainReactPackage modules created on first use", host.lazyModules);
		for (NativeModule module : host.modules.values()) {
			// Each module is cast to BaseJavaModule to reach getConstants, so a module of any
			// other kind would end the run with a ClassCastException.
			print("constants of " + module.getName(), ((BaseJavaModule) module).getConstants());
		}

		wechatApp = new WechatAppStandIn(in.getInt("wechatSupportApi"));
		// api is a static field, so the WechatUtils module taken from the host uses this IWXAPI
		// for every call below.
		WechatUtils.api = wechatApp.api;
		WechatUtils wechat = (WechatUtils) host.modules.get("WechatUtils");

		JSONObject login = in.getJSONObject("login");
		wechat.sendAuthToWechat(args -> print("login callback, code", args[0]));
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = login.getString("code");
		// Copies the state sent with the login request into the response, as WeChat echoes it
		// back.
		auth.state = ((SendAuth.Req) wechatApp.requests.get(0)).state;
		answer(auth, login.getInt("errCode"));

		JSONObject page = in.getJSONObject("webPage");
		wechat.shareToWechat(page.getInt("scene"), page.getString("url"), page.getString("title"), page.getString("description"), null, args -> print("web page share callback", args[0]));
		print("web page sent, thumb", thumb(wechatApp.requests.get(1)));
		answer(new SendMessageToWX.Resp(), page.getInt("errCode"));

		JSONObject image = in.getJSONObject("image");
		// Width and height must be positive, since Bitmap.createBitmap throws for zero or negative
		// sizes.
		Bitmap bitmap = Bitmap.createBitmap(image.getInt("width"), image.getInt("height"), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.parseColor(image.getString("color")));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		print("image to share, " + bitmap.getWidth() + "x" + bitmap.getHeight() + " px PNG, bytes", png.size());
		// The image is passed as a data URI: the prefix "data:image/png;base64," followed by the
		// Base64 text of the PNG bytes.
		wechat.shareImageToWechat(image.getInt("scene"), "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()), args -> print("image share callback", args[0]));
		print("image sent, thumb", thumb(wechatApp.requests.get(2)));
		answer(new SendMessageToWX.Resp(), image.getInt("errCode"));

		wechat.chatToWechatService(args -> print("customer service callback", args[0]));
		// This counts every request accepted so far, the chat request included, and is printed
		// before the chat is answered.
		print("requests sent to WeChat", wechatApp.requests.size());
		answer(new WXOpenCustomerServiceChat.Resp(), in.getJSONObject("chat").getInt("errCode"));

		NotificationMessage message = new NotificationMessage();
		message.notificationExtras = in.getJSONObject("push").getString("extras");
		PushMessageReceiver receiver = new PushMessageReceiver();
		print("push arrives", message.notificationExtras);
		receiver.onNotifyMessageArrived(app, message);
		print("push opened in the background, foreground", ForegroundChecker.isForeground());
		receiver.onNotifyMessageOpened(app, message);
		// Kept as front so the same activity's window can be configured later and the activity
		// stopped at the end.
		ActivityController<WXEntryActivity> front = Robolectric.buildActivity(WXEntryActivity.class).create().start();
		print("push opened with an activity started, foreground", ForegroundChecker.isForeground());
		receiver.onNotifyMessageOpened(app, message);
		print("events sent to JS", host.events.size());

		ClipboardModule clipboard = (ClipboardModule) host.modules.get("RNCClipboard");
		clipboard.setString(in.getString("clipboard"));
		// The Promise is a dynamic proxy: whichever method the module calls (resolve or reject)
		// prints its name and first argument. print's null return serves as the proxy's return
		// value.
		clipboard.getString((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, args) -> print("clipboard " + method.getName(), args[0])));

		WindowManager.LayoutParams params = front.get().getWindow().getAttributes();
		DisplayCutoutHelper.setLayoutInDisplayCutoutMode(params, in.getInt("cutoutMode"));
		print("window cutout mode", params.layoutInDisplayCutoutMode);
		front.stop();
	}

	/**
	 * Must follow the request it replies to, since the returned intent carries the last request's
	 * transaction. Creating WXEntryActivity with that intent lets its onCreate process the
	 * response.
	 */
	private void answer(BaseResp resp, int errCode) {
		resp.errCode = errCode;
		// The regex strips everything up to the last dot, so
		// "com.tencent.mm.opensdk.modelmsg.SendAuth$Resp" prints as "SendAuth$Resp".
		print("WeChat answers " + resp.getClass().getName().replaceAll(".*\\.", "") + ", errCode", errCode);
		Robolectric.buildActivity(WXEntryActivity.class, wechatApp.answer(RuntimeEnvironment.getApplication(), resp)).create();
	}

	/**
	 * Decodes the request's thumbnail bytes. It returns the media object's simple class name, the
	 * thumbnail's pixel size and its byte count, for example "WXWebpageObject, 100x100 px, 2048
	 * bytes".
	 */
	private static String thumb(Object req) {
		WXMediaMessage message = ((SendMessageToWX.Req) req).message;
		Bitmap thumb = BitmapFactory.decodeByteArray(message.thumbData, 0, message.thumbData.length);
		return message.mediaObject.getClass().getSimpleName() + ", " + thumb.getWidth() + "x" + thumb.getHeight() + " px, " + message.thumbData.length + " bytes";
	}

	/**
	 * Returns Object (always null) so it can be the whole body of the callback lambdas above and
	 * of the Promise proxy's handler.
	 */
	private static Object print(String label, Object value) {
		System.out.println(label + ": " + value);
		return null;
	}
}
