// Stand-in for the Baidu map SDK's MKBusLineResult: a search result this app never asks for (empty).
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
