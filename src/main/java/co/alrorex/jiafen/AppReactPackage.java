/*
 * Supplies React Native with one custom web view manager and four native modules, each built fresh
 * from the given context on every call.
 */
package co.alrorex.jiafen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppReactPackage implements ReactPackage {

	@Override
	public List<ViewManager> createViewManagers(
		ReactApplicationContext reactContext
	) {
		return Arrays.<ViewManager>asList(new CustomWebViewManager(reactContext));
	}

	@Override
	public List<NativeModule> createNativeModules(
		ReactApplicationContext reactContext
	) {
		List<NativeModule> modules = new ArrayList<>();
		
		modules.add(new AppUtils(reactContext));
		modules.add(new DownloadApkUtils(reactContext));
		modules.add(new WechatUtils(reactContext));
		// Must follow the WechatUtils constructor, which stores the context that regToWx uses, and
		// must come before any JavaScript call that reads the shared api.
		WechatUtils.regToWx();
        modules.add(new GeetestModule(reactContext));

        return modules;
	}
}
