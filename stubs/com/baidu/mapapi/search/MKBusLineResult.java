// Stand-in for the Baidu search SDK's MKBusLineResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
