/* Stand-in for the navigation library's buttons options: the back button (a) and the left buttons (b, null until set). */
package q7;

import java.util.ArrayList;

public class v0_2 {
	public j_2 a = new j_2(j_2.BACK_ID);
	public ArrayList<j_2> b;
}
