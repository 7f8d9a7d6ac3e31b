/* Stand-in for the navigation library's controller settings: the component name (first) and id (second). */
package options;

import java.util.Optional;

public class ControllerSettings {
	public final Optional<String> first;
	public final Optional<String> second;

	public ControllerSettings(String name, String componentId) {
		first = Optional.ofNullable(name);
		second = Optional.ofNullable(componentId);
	}
}
