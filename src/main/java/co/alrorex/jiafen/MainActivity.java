package co.alrorex.jiafen;

import com.facebook.react.ReactActivity;

/**
 * Hosts the React Native app registered under the name below.
 */
public class MainActivity extends ReactActivity {

	@Override
	protected String getMainComponentName() {
		return "jiafen";
	}
}
