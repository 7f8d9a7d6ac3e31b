package co.alrorex.jiafen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * React Native module named "AppUtils". The React context is static so that the push receiver
 * can send events to JS.
 */
public class AppUtils extends ReactContextBaseJavaModule {

	private static ReactApplicationContext reactContext;

	public AppUtils(ReactApplicationContext reactContext) {
		super(reactContext);

		AppUtils.reactContext = reactContext;
	}

	@Override
	public String getName() {
		return "AppUtils";
	}

	/**
	 * Emits a device event to JS. Nothing is sent while no React instance is running.
	 */
	public static void sendMsgToRN(String event, String data) {
		if (reactContext != null && reactContext.hasActiveReactInstance()) {
			reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
		}
	}
}
