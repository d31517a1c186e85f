// Stand-in for the Baidu search SDK's MKShareUrlResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
