/*
 * Stand-in for React Native's host side, whose JS runtime is native code that can't run here. Like
 * ReactInstanceManager it takes the packages of the app's ReactNativeHost and creates their native
 * modules (initialized) and view managers on a ReactApplicationContext; a TurboReactPackage's
 * modules (React's own MainReactPackage) are only listed, as React creates them when JS first
 * uses them. The context runs on a stand-in CatalystInstance whose JS modules record and print each
 * call (e.g. RCTDeviceEventEmitter.emit); its queues run each task at once.
 */
package standin;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHostStandIn implements InvocationHandler {

	public final ReactApplicationContext context;

	public final Map<String, NativeModule> modules = new LinkedHashMap<>();

	public final List<String> viewManagers = new ArrayList<>();

	/** Names of the modules created on first use. */
	public final List<String> lazyModules = new ArrayList<>();

	/** Calls to JS modules: method name followed by the arguments. */
	public final List<List<Object>> events = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public ReactHostStandIn(Application application) throws ReflectiveOperationException {
		SoLoader.setInTestMode();
		context = new ReactApplicationContext(application);
		context.initializeWithInstance(proxy(CatalystInstance.class));

		Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
		getPackages.setAccessible(true);
		for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(((ReactApplication) application).getReactNativeHost())) {
			if (reactPackage instanceof TurboReactPackage) {
				for (ReactModuleInfo info : ((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().values()) {
					lazyModules.add(info.name());
				}
				continue;
			}
			for (NativeModule module : reactPackage.createNativeModules(context)) {
				module.initialize();
				modules.put(module.getName(), module);
			}
			for (ViewManager manager : reactPackage.createViewManagers(context)) {
				viewManagers.add(manager.getName());
			}
		}
	}

	private <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		Class<?> returned = method.getReturnType();
		if (method.getName().equals("getJSModule")) {
			return proxy((Class<?>) args[0]);
		} else if (returned == ReactQueueConfiguration.class || returned == MessageQueueThread.class) {
			return proxy(returned);
		} else if (method.getName().equals("runOnQueue")) {
			((Runnable) args[0]).run();
			return true;
		} else if (method.getName().equals("isOnThread")) {
			return true;
		} else if (JavaScriptModule.class.isAssignableFrom(method.getDeclaringClass())) {
			List<Object> event = new ArrayList<>(Arrays.asList(args));
			event.add(0, method.getName());
			events.add(event);
			System.out.println("JS <- " + event);
			return null;
		}
		return returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : null;
	}
}
