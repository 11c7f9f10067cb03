// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String province, city, district, street;
}
