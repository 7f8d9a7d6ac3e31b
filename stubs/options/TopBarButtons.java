/* Stand-in for the navigation library's top bar buttons options: the back button and the left buttons (null until set). */
package options;

import java.util.ArrayList;

public class TopBarButtons {
	public ButtonOptions back = new ButtonOptions(ButtonOptions.BACK_ID);
	public ArrayList<ButtonOptions> left;
}
