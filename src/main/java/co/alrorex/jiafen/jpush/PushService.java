/*
 * Extends the JPush common service without adding or overriding any behavior.
 */
package co.alrorex.jiafen.jpush;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
