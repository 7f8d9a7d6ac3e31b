/* Stand-in for the navigation library's component types named in the lifecycle events. */
package component;

public enum ComponentType {
    Background
}
