// Stand-in for the Baidu map SDK's MapPoi (a tapped map point): a bare type.
package com.baidu.mapapi.map;

public class MapPoi {
}
