// Stand-in for the Baidu search SDK's MKDrivingRouteResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
}
