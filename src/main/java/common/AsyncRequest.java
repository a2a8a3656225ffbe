/*
 * Lazily creates one AsyncHttpClient shared by every getInstance caller, so settings such as a
 * proxy apply to all requests made through it.
 */
package common;

import com.loopj.android.http.AsyncHttpClient;

/* 全局共用的异步http请求客户端 */
public class AsyncRequest extends AsyncHttpClient {
	private static AsyncRequest mInstance;

	public static synchronized AsyncRequest getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncRequest();
		}
		return mInstance;
	}
}
