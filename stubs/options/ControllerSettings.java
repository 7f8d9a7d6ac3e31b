/* Stand-in for the navigation library's controller settings: the component's name and id. */
package options;

import java.util.Optional;

public class ControllerSettings {
	public final Optional<String> name;
	public final Optional<String> componentId;

	public ControllerSettings(String name, String componentId) {
		this.name = Optional.ofNullable(name);
		this.componentId = Optional.ofNullable(componentId);
	}
}
