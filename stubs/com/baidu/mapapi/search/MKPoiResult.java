// Stand-in for the Baidu search SDK's MKPoiResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKPoiResult {
}
