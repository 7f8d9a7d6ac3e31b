/*
 * Bridges React Native to the WeChat SDK through one static IWXAPI that WXEntryActivity also uses.
 * The constructor stores the React context, then regToWx builds and registers api, and only after
 * that can getConstants or any React method run. Each request method sends through api and parks
 * its JavaScript callback in a static field of WXEntryActivity, which invokes it when a response
 * arrives. Both share methods use the same field, so the newer request's callback wins.
 */
package co.alrorex.jiafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import co.alrorex.jiafen.wxapi.WXEntryActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class WechatUtils extends ReactContextBaseJavaModule {

	/**
	 * Used when BuildConfig.FLAVOR equals "product"; every other flavor uses APP_ID_FAT.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID"; // online

	private static final String APP_ID_FAT = "YOUR_WECHAT_APP_ID_FAT"; // FAT

	/**
	 * 微信第三方登录state
	 */
	public static final String STATE_AUTH = "jiafen_app_auth";

	/**
	 * 微信sdk
	 */
	public static IWXAPI api;

	/**
	 * react上下文
	 */
	private static ReactApplicationContext reactContext;

	/**
	 * Static so that regToWx can reach it; a later instance replaces it.
	 */
	public WechatUtils(ReactApplicationContext reactContext) {
		super(reactContext);

		WechatUtils.reactContext = reactContext;
	}

	@Override
	public Map<String, Object> getConstants() {
		final Map<String, Object> constants = new HashMap<>();

		// Reads api, so regToWx must already have run.
		constants.put("isWXAppInstalled", api.isWXAppInstalled());

		return constants;
	}

	@Override
	public String getName() {
		return "WechatUtils";
	}

	/**
	 * Appends the current epoch milliseconds to the type, so "img" at 1234 ms gives "img1234", and
	 * a null type gives just "1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * 压缩图片尺寸，使其符合微信图片要求
	 *
	 * @param bgimage  原图
	 * @param maxSize  最大体积（kB）
	 * @param maxWidth 最大尺寸（px）
	 * @return 微信友好的图片
	 */
	private static Bitmap compressImage(Bitmap bgimage, int maxSize, int maxWidth) {
		// 将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bgimage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// 文件大小（字节）
		float baosLen = baos.toByteArray().length;
		// 尺寸缩小倍数值
		float wi = (float) maxSize * 1024;
		// The byte count is taken to grow with pixel area, so each side scales by the square root
		// of target over actual. With 32 kB (32768 bytes) and a 524288-byte JPEG, sqrt(1/16) =
		// 0.25. A smaller image gets a factor above 1 and is enlarged.
		float zoomValue = (float) Math.sqrt(wi / baosLen);

		Matrix matrix = new Matrix();
		matrix.setScale(zoomValue, zoomValue);

		// 产生缩放后的Bitmap对象
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, bgimage.getWidth(), bgimage.getHeight(), matrix, true);
		baos.reset();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		// Shrinks each side by another 0.9 until the quality-85 JPEG fits maxSize kB and the width
		// fits maxWidth; a 400 px width with a 320 cap passes 360 and 324, then about 292.
		while (baos.toByteArray().length > maxSize * 1024 || bitmap.getWidth() > maxWidth) {
			matrix.setScale(0.9f, 0.9f);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			baos.reset();

			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		}

		return bitmap;
	}

	public static void regToWx() {

		final String appId = BuildConfig.FLAVOR.equals("product") ?
			WechatUtils.APP_ID :
			WechatUtils.APP_ID_FAT;

		// Replaces api on every call; WXEntryActivity and all React methods read whatever was
		// stored last.
		api = WXAPIFactory.createWXAPI(reactContext, appId, true);

		// 将该app注册到微信
		api.registerApp(appId);

		// On an ACTION_REFRESH_WXAPP broadcast the receiver registers the same app id again; each
		// regToWx call adds one more receiver, and none is unregistered here.
		reactContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 将该app注册到微信
				api.registerApp(appId);
			}
		}, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
	}


	@ReactMethod
	public void chatToWechatService(Callback callback) {
		// 微信版本支持客服会话时才发起请求
		if (api.getWXAppSupportAPI() >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
			WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
			req.corpId = "YOUR_CORP_ID";
			req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
			api.sendReq(req);
		}
		// Stored even when WeChat is too old and nothing was sent, until a later chat request
		// replaces it.
		WXEntryActivity.chatCallback = callback;
	}

	/**
	 * openAuth
	 */
	@ReactMethod
	public void sendAuthToWechat(Callback callback) {

		// send oauth request
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// WXEntryActivity forwards an auth code only when the response carries back this exact
		// state.
		req.state = WechatUtils.STATE_AUTH;
		api.sendReq(req);

		// 回调
		WXEntryActivity.authCallback = callback;
	}

	@ReactMethod
	public void shareImageToWechat(int scope, String imgBase64Str, Callback callback) {

		// Base64编码转换成bitmap
		imgBase64Str = imgBase64Str.contains(";base64,") ? imgBase64Str.split(";base64,")[1] : imgBase64Str;
		// Any data-URI prefix such as "data:image/png;base64," is already stripped; text that
		// isn't valid Base64 makes decode throw IllegalArgumentException.
		byte[] decode = Base64.getDecoder().decode(imgBase64Str);
		Bitmap bgimage = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		// Data that is not an image sends nothing and reports false.
		if (bgimage == null) {
			callback.invoke(false);
			return;
		}

		WXImageObject imageObject = new WXImageObject(bgimage);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;

		// 压缩图片(ps. 微信官方文档的大小尺寸有误)
		Bitmap thumb = compressImage(bgimage, 32, 320);

		// 回收原图
		bgimage.recycle();

		// The thumbnail was made before the recycle, shrunk by compressImage to a 32 kB quality-85
		// JPEG at most 320 px wide.
		msg.thumbData = ThumbnailEncoder.encode(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = scope;
		api.sendReq(req);

		// 回调
		WXEntryActivity.shareCallback = callback;
	}

	@ReactMethod
	public void shareToWechat(int scope, String url, String title, String description, String imgUrl, Callback callback) {

		try {
			// init webpage object
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;

			// init webpage message
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;

			// 远端cdn图片
			Bitmap bitmap = null;
			if (imgUrl != null) {
				// A malformed URL throws MalformedURLException, which is an IOException, so it
				// lands in the catch below.
				URL wxImageUrl = new URL(imgUrl);
				try (InputStream imageStream = wxImageUrl.openStream()) {
					bitmap = BitmapFactory.decodeStream(imageStream);
				}
				// decodeStream returns null for bytes that aren't an image, so this sends that
				// case down the same failure path.
				if (bitmap == null) {
					throw new IOException("not an image: " + imgUrl);
				}
			} else {
				// 本地图片
				bitmap = BitmapFactory.decodeResource(
					WechatUtils.reactContext.getResources(),
					R.mipmap.ic_launcher
				);
			}

			Bitmap asset = Bitmap.createScaledBitmap(bitmap, 150, 150, true);

			msg.thumbData = ThumbnailEncoder.encode(asset, true);

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = scope;

			api.sendReq(req);

			// Stored only after sendReq; the catch path answers at once instead and leaves any
			// earlier stored callback in place.
			WXEntryActivity.shareCallback = callback;
		} catch (IOException e) {
			// On an IOException, such as an image that can't be fetched or decoded, nothing is
			// sent and the callback reports false.
			e.printStackTrace();
			callback.invoke(false);
		}
	}
}
