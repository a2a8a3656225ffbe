/*
 * Builds a signed request URL for a video-play service and fetches its JSON reply. genRequestUrl()
 * joins the parameters as name-value pairs in sorted key order (ts, user, video, vtype), appends a
 * key, and places the MD5 of that text in the sign parameter. The same seconds timestamp appears
 * in both the digest and the URL. asyncRequestLetv() sends a GET and, when the code is 0, reads
 * data.video_list.video_2.main_url and Base64-decodes it.
 */
package common;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.socialize.net.utils.Base64;
import com.allebex.txbtv.Constants;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

//生成乐视云服务的get请求

public class LeServiceRequest
{
	StringBuilder digestStringBuilder;
	StringBuilder urlStringBuilder;
	
	/**
	 * Both builders are kept as fields and cleared with setLength(0) on each call, so each
	 * returned URL holds only the current request.
	 */
	private String genRequestUrl(String video) {
		// Seconds, not milliseconds; this exact value is signed and also sent as ts, so both must
		// come from one reading.
		long time = System.currentTimeMillis() / 1000;
		if (digestStringBuilder == null) {
			digestStringBuilder = new StringBuilder("");
		} else
			digestStringBuilder.setLength(0);
		digestStringBuilder.append("ts").append(time);
		digestStringBuilder.append("user").append("YOUR_LETV_USER");
		digestStringBuilder.append("video").append(video);
		digestStringBuilder.append("vtype").append("mp4");
		digestStringBuilder.append("YOUR_LETV_SECRET_KEY");

		if (urlStringBuilder == null) {
			urlStringBuilder = new StringBuilder("");
		} else
			urlStringBuilder.setLength(0);
		urlStringBuilder.append("http://api.letvcloud.com/getplayurl.php?ts=");
		urlStringBuilder.append(time);
		urlStringBuilder.append("&user=YOUR_LETV_USER");
		urlStringBuilder.append("&video=");
		urlStringBuilder.append(video);
		urlStringBuilder.append("&vtype=mp4");
		urlStringBuilder.append("&sign=");
		urlStringBuilder.append(MD5.stringToMD5(digestStringBuilder.toString()));

		return urlStringBuilder.toString();
	}
	
	private void asyncRequestLetv(String url) {
		    try {
		      AsyncRequest.getInstance().get(url, null, new JsonHttpResponseHandler() {
		          @Override
		          public void onFinish() {
		          }

		          @Override
		          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		          }

		          @Override
		          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		              // Replies with another status are dropped silently, and so are failures,
		              // since onFailure is empty.
		              if (statusCode != Constants.RESPONSE_STATUS_CODE) {
		                  return;
		              }
		              try {
		            	  int videoStatus = response.getInt("code");
		            	  // Code 0 means the path below exists; a missing key throws
		            	  // JSONException, which is only printed.
		            	  if (videoStatus == 0)
		            	  {
		            		  String temp = response.getJSONObject("data").getJSONObject("video_list").getJSONObject("video_2").getString("main_url");
		            		  if(temp != null && temp.length() != 0)
		            			  temp = new String(Base64.decodeBase64(temp));
		            	  }
		              } catch (JSONException e) {
		            	  e.printStackTrace();
		              }
		          }
		      });// End of get
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }// End of asyncRequestLetv
}
