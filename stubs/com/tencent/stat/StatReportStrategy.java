// Stand-in for Tencent MTA stats' StatReportStrategy (when reports are sent).
package com.tencent.stat;

public enum StatReportStrategy {
	INSTANT, APP_LAUNCH
}
