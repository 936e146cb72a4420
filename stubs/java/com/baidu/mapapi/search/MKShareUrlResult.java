// Stand-in for the Baidu map SDK's MKShareUrlResult: a search result this app never asks for (empty).
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
