/* Stand-in for the navigation library's one-argument callback. */
package utils;

public interface Callback<T> {
	void run(T value);
}
