package solsara;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactnativecommunity.clipboard.ClipboardModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exposes ClipboardModule to React Native; it has no views, so createViewManagers returns an empty
 * list.
 */
public class ClipboardPackage implements ReactPackage {

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		// Each call builds a new list with a new module bound to the given context.
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new ClipboardModule(reactContext));
		return modules;
	}
}
