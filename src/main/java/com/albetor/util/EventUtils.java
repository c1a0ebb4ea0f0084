/*
 * Logs an event label at debug level only when Utils.chkICS() returns false; otherwise it does
 * nothing.
 */
package com.albetor.util;

import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;

public class EventUtils {
	public static void sendEvent(String label) {
        if (!Utils.chkICS()) {
            SomLog.d("event", "SEND_EVENT --- " + label); 
        }
    }
}
