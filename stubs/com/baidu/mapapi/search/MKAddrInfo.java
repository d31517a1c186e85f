// Stand-in for the Baidu search SDK's MKAddrInfo (a geocoding answer).
package com.baidu.mapapi.search;

public class MKAddrInfo {
	public MKGeocoderAddressComponent addressComponents;
}
