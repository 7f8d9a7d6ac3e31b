package navigation;

import p8.t_2;

import q7.e0_2;
import q7.v0_2;

public class ScreenStateHelper {

	/**
	 * Changes request only when containerMgr.b is null and g() is false.
	 */
	public void ensureDefaultScreen(t_2<?> request) {
		v0_2 containerMgr = request.f.a.c;
		if (containerMgr.b == null && !containerMgr.a.r.g()) {
			e0_2 optionsDefaultOptionsOnly = new e0_2();
			optionsDefaultOptionsOnly.a.c.a.r();
			request.T(optionsDefaultOptionsOnly);
		}
	}

	/**
	 * Sets FALSE only when n() is false, so an existing value is kept.
	 */
	public void initDisabledFlag(t_2<?> request) {
		if (!request.f.a.c.a.n()) {
			request.f.a.c.a.r = new u7.a_2(Boolean.FALSE);
		}
	}

}
