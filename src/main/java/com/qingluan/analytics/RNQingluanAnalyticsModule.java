package com.qingluan.analytics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The analytics native module that AnalyticsPackage registers with the bridge.
 */
public class RNQingluanAnalyticsModule extends ReactContextBaseJavaModule {

    public RNQingluanAnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNQingluanAnalytics";
    }
}
