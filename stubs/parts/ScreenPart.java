/* Stand-in for the navigation library's screen parts whose appearance is tracked. */
package parts;

public enum ScreenPart {
	Title
}
