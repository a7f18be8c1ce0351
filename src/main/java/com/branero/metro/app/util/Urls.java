/*
 * Builds the production and test updates URLs from a base taken from the metro.server system
 * property, or a built-in default when it is unset.
 */
package com.branero.metro.app.util;

public class Urls {

	private static final String API_URL = "https://updates.transit-service.example";

	public static String getUpdatesUrl(){
		return System.getProperty("metro.server", API_URL)+"/v2/updates/updates.json";
	}

	public static String getUpdatesUrlDev(){
		return System.getProperty("metro.server", API_URL)+"/v2test/updates/updates.json";
	}

}
