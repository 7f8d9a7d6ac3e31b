/*
 * Registers the analytics bridge with React Native as a single native module built on the app
 * context, with no view managers.
 */
package analytics.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.qingluan.analytics.RNQingluanAnalyticsModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsPackage implements ReactPackage {
  public AnalyticsPackage() {
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new list holding one new module.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new RNQingluanAnalyticsModule(reactContext));
    return modules;
  }
}
