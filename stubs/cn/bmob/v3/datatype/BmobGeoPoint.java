// Stand-in for the Bmob SDK and its service: a place on the earth stored in a row.
package cn.bmob.v3.datatype;

import java.io.Serializable;

public class BmobGeoPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private double longitude, latitude;

	public BmobGeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
