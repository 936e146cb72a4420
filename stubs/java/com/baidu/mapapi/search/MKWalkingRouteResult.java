// Stand-in for the Baidu map SDK's MKWalkingRouteResult: a search result this app never asks for (empty).
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
