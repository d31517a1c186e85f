// Stand-in for the Baidu search SDK's MKSuggestionResult: a bare type for MKSearchListener.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
