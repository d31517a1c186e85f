// Stand-in for the Baidu search SDK's MKWalkingRouteResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
