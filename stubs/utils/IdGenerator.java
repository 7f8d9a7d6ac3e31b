/* Stand-in for the navigation library's view id generator: hands out a new view id. */
package utils;

import android.view.View;

public class IdGenerator {
    public static int generateViewId() {
        return View.generateViewId();
    }
}
