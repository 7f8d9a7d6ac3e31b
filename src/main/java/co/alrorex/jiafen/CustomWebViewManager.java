/*
 * Registers a native view type named CustomWebView for JS; each instance JS renders is a plain
 * WebView built on the themed React context.
 */
package co.alrorex.jiafen;

import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * View manager named "CustomWebView" that gives JS a WebView.
 */
public class CustomWebViewManager extends SimpleViewManager<WebView> {

	/**
	 * The context is not kept; each view gets its own in createViewInstance.
	 */
	public CustomWebViewManager(ReactApplicationContext reactContext) {
	}

	@Override
	public String getName() {
		return "CustomWebView";
	}

	@Override
	protected WebView createViewInstance(ThemedReactContext reactContext) {
		return new WebView(reactContext);
	}
}
