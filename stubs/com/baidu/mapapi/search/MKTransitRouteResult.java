// Stand-in for the Baidu search SDK's MKTransitRouteResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
