// Stand-in for Tencent MTA stats' StatConfig. Plain: the settings have no effect.
package com.tencent.stat;

public class StatConfig {

	public static void setDebugEnable(boolean enable) {
	}

	public static void setAutoExceptionCaught(boolean caught) {
	}

	public static void setStatSendStrategy(StatReportStrategy strategy) {
	}
}
