/*
 * Holds shared constants: query-string pieces for the play-URL request, digest fragments, storage
 * directory paths, a line name and an expected response status.
 */
package com.allebex.txbtv;

/**
 * Maintain all used constants in this project
 */
public class Constants {

	public static final String DIGEST_TS = "ts"; 
	public static final String DIGEST_USER_VIDEO = "userYOUR_USER_IDvideo";
	public static final String DIGEST_VTYPE = "vtypemp4YOUR_SECRET_KEY";
	
	/**network request*/
	public static final String REQUEST_URL_TS = "http://api.letvcloud.com/getplayurl.php?ts=";
	/**
	 * These pieces appear meant to be joined in order after the ts value: user and video, then
	 * vtype and sign.
	 */
	public static final String REQUEST_URL_USER_VIDEO ="&user=YOUR_USER_ID&video=";
	public static final String REQUEST_URL_VTYPE_SIGN ="&vtype=mp4&sign=";
	
	public static final String ROOT_DIRECTORY = "/tuxiaobeiTV";
	/**
	 * Both subdirectories derive from the root, giving "/tuxiaobeiTV/cache" and
	 * "/tuxiaobeiTV/offlineData".
	 */
	public static final String CACHE_DIRECTORY = ROOT_DIRECTORY + "/cache";
	public static final String DOWNLOAD_DIRECTORY = ROOT_DIRECTORY + "/offlineData";
	
	public static final String VIDEO_LINE = "le";
	
	public static int RESPONSE_STATUS_CODE = 200;//response status code
}
