// Stand-in for the Baidu map SDK's MKPoiResult: a search result this app never asks for (empty).
package com.baidu.mapapi.search;

public class MKPoiResult {
}
