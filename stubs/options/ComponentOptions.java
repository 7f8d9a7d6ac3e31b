/* Stand-in for the navigation library's component options: the component's id and name, unset until given. */
package options;

import java.util.Optional;

public class ComponentOptions {
	public Optional<String> componentId = Optional.empty();
	public Optional<String> name = Optional.empty();
}
