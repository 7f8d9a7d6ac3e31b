/*
 * Native module registered with the React bridge; JS looks it up by the string getName returns.
 */
package co.alrorex.jiafen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module named "GeetestModule".
 */
public class GeetestModule extends ReactContextBaseJavaModule {

	public GeetestModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "GeetestModule";
	}
}
