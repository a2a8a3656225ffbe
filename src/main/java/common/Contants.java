/*
 * Folder paths appended to the storage root, plus the current and older package names used to look
 * up the installed version.
 */
package common;

public class Contants {
	public final static String CACHE_DIRECTORY = "/tuxiaobeiTV/cache/";
	// 下载
	public final static String DOWNLOAD_DIRECTORY = "/tuxiaobeiTV/offlineData/";
	
	public final static String ROOT_DIRECTORY = "/tuxiaobeiTV";
	
	public final static String FILE_DIRECTORY = "/tuxiaobeiTV/save/";
	
	public final static String PACKAGE_NAME = "com.allebex.txbtv";
	// 兼容旧包名
	public final static String PACKAGE_NAME1 = "com.yixun.org";
}
