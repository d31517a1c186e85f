// Stand-in for the Baidu map SDK's MapController: keeps the centre for its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	GeoPoint center = new GeoPoint(0, 0);

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/**
	 * The zoom is ignored here, while Baidu's controller changes the map's scale.
	 */
	public void setZoom(int level) {
	}

	public void enableClick(boolean enable) {
	}
}
