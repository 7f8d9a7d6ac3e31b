package co.alrorex.jiafen;

import android.app.Application;

import analytics.DatabusClient;
import analytics.react.AnalyticsPackage;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.clipboard.ClipboardPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: its React Native host lists the packages, and onCreate starts the analytics
 * client and the foreground tracking that the push receiver reads.
 */
public class MainApplication extends Application implements ReactApplication {

	private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
		@Override
		public boolean getUseDeveloperSupport() {
			return false;
		}

		@Override
		protected List<ReactPackage> getPackages() {
			return Arrays.<ReactPackage>asList(
				new MainReactPackage(),
				new AppReactPackage(),
				new ClipboardPackage(),
				new AnalyticsPackage()
			);
		}
	};

	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		DatabusClient.getInstance(this);
		registerActivityLifecycleCallbacks(new ForegroundChecker());
	}
}
