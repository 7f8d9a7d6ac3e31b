/*
 * Native module registered with the React bridge; JS reaches it by the name getName returns.
 */
package co.alrorex.jiafen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module named "DownloadApkUtils".
 */
public class DownloadApkUtils extends ReactContextBaseJavaModule {

	public DownloadApkUtils(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "DownloadApkUtils";
	}
}
