// Stand-in for the Baidu map SDK's MKTransitRouteResult: a search result this app never asks for (empty).
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
