package com.obsalio.mobile.util;

/**
 * Addresses of the Obsalio back end. The base comes from the system property obsalio.url, else
 * this machine.
 */
public class URLConstants {

	public static String DEFAULT_OBSALIO_URL = System.getProperty("obsalio.url", "http://localhost:8280");

	public static String PUSH_REST_URL = DEFAULT_OBSALIO_URL + "/push";

	public static String APP_CONFIG_URL = DEFAULT_OBSALIO_URL + "/app/config";
}
