/* Stand-in for the navigation library's one-argument callback. */
package x7;

public interface l_2<T> {
	void a(T value);
}
