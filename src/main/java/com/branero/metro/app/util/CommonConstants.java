/*
 * Builds the card-lookup URL: the host comes from the metro.server system property or a built-in
 * default, with the card id as last path segment.
 */
package com.branero.metro.app.util;

public class CommonConstants {
	public static final int RESULT_KILL = -0x02;

	private static final String CARD_URL = "%s/ap18/api/public/es/api/v1/V/tarjetas-transporte/%s";
	
	public static String getCheckCardUrl(String id){
		return String.format(CARD_URL, System.getProperty("metro.server", "https://www.metrovalencia.es"), id);
	}
}
