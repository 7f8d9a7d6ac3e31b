package co.alrorex.jiafen;

/**
 * Build values that the Android build would generate; FLAVOR picks the WeChat app id.
 */
public final class BuildConfig {
	public static final String FLAVOR = "fat";
}
