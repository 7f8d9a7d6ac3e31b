/* Stand-in for the navigation library's options of a view controller (the controllers here start with empty ones). */
package options;

public class Options {
}
