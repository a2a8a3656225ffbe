/*
 * Shows one page of video search results as a grid of thumbnails. newInstance stores the page and
 * query in the arguments, onCreate reads them back, and onCreateView inflates the layout and calls
 * init, which attaches the adapter and starts the server request while there are no results. The
 * HTTP callbacks parse the JSON array into m_videoInfos and send a message code to mHandler, which
 * refreshes the grid or shows the network error view. The adapter draws at most MAX_NUM_PER_PAGE
 * items, and tapping one opens PlayerActivity with the full list and the tapped position.
 */
package list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allebex.txbtv.R;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.ui.PlayerActivity;

import common.AsyncRequest;
import common.LoadableContainer;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class searchList extends Fragment {

	public static final float COLUMNNUM = 4, ITEMPADDING = 10, VSPACE = 40,
			HSPACE = 20;
	// MAX_NUM_PER_PAGE表示一个页面最多有多少个item
	public static final int MAX_NUM_PER_PAGE = 15;
	/**
	 * These are the what codes that mHandler switches on; FAILURE and EXCEPTION both lead to the
	 * same error view.
	 */
	public static final int LOAD_CHANNEL_DATA_SUCCESS = 0;
	public static final int LOAD_CHANNEL_DATA_FAILURE = 1;
	public static final int LOAD_CHANNEL_DATA_EXCEPTION = 2;
	private static int m_totalNum;
	private View view;
	private GridView pageGridView;
	/**
	 * The page number sent to the server is one more than the "page" argument, so newInstance(0,
	 * ...) requests curPage=1.
	 */
	private int m_pageIndex = 1;
	private String searchName;
	private int m_pos;
	private ImageLoader m_imageLoader;
	private LoadableContainer loadableContainer;
	private LayoutInflater m_inflater;
	private DisplayImageOptions options_default;
	/**
	 * Null until init runs; each successful response replaces it with a new list, and the adapter
	 * reads this field on every call, so it always sees the latest list.
	 */
	ArrayList<Video> m_videoInfos = null;
	/**
	 * Static, so every instance shares the application context from the most recent newInstance
	 * call; the player intent is built from it.
	 */
	static Context m_context;
	int m_type;
	DisplayImageOptions m_options;
	Dialog dialog;

	/**
	 * The page and query go into the arguments bundle rather than fields, so onCreate can read
	 * them back from getArguments.
	 */
	public static searchList newInstance(int pageIndex, Context context,
			String channelName) {
		searchList fragment = new searchList();
		Bundle bundle = new Bundle();
		bundle.putInt("page", pageIndex);
		bundle.putString("searchName", channelName);
		fragment.setArguments(bundle);
		m_context = context.getApplicationContext();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created through newInstance, since getArguments is null otherwise
		// and the next line would throw.
		Bundle bundle = getArguments();
		// 第几页
		m_pageIndex = bundle.getInt("page", 0) + 1;
		searchName = bundle.getString("searchName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_inflater = inflater;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.gridview, container, false);
		loadableContainer = (LoadableContainer) view
				.findViewById(R.id.loadableContainer);
		pageGridView = (GridView) view.findViewById(R.id.listgridView);
		// init uses pageGridView and loadableContainer, so both lookups must come before it.
		init();
		return view;
	}

	/* ******************对视频进行处理进程开始 ************* */

	/**
	 * 请求服务器下获取数据的函数
	 */
	private void AsyncVideosInfoRequest() {
		// pageNo carries the page size (MAX_NUM_PER_PAGE, 15), and curPage carries the page being
		// shown. The query goes as the key parameter, which the client encodes whole.
		String url = "http://app.kidsvideo.example/action/app-getlist.php?pageNo="
				+ MAX_NUM_PER_PAGE
				+ "&curPage=" + m_pageIndex + "&action=tvsearch";
		// Only exceptions thrown while starting the request are caught here; results come later
		// through the handler below, after this method has returned.
		try {
			AsyncRequest.getInstance().get(url, new RequestParams("key", searchName),
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							// Called when the body cannot be read as JSON, such as a plain-text
							// error page.
							super.onFailure(statusCode, headers,
									responseString, throwable);
							mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_FAILURE);
						}

						// No reply, or an error reply in JSON, comes to one of these instead.
						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_FAILURE);
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONArray errorResponse) {
							mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_FAILURE);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							// A fresh list replaces the field on every response, so results from
							// an earlier request are dropped rather than appended.
							m_videoInfos = new ArrayList<Video>();
							try {
								for (int i = 0; i < response.length(); i++) {
									JSONObject obj = response.getJSONObject(i);
									Video videoInfo = new Video();
									// getInt and getString throw when a key is missing or has the
									// wrong type, which sends the parse into the catch below.
									videoInfo.setVid(obj.getInt("vid"));
									videoInfo.setTitle(obj.getString("title"));
									videoInfo.setThumbnail(obj
											.getString("Thumbnail"));
									videoInfo
											.setVideoURL(obj.getString("videoURL"));
									m_videoInfos.add(videoInfo);
								}
								// Sent once the whole array is parsed, so an empty array ends the
								// loading view too.
								mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_SUCCESS);
							} catch (Exception e) {
								e.printStackTrace();
								// If parsing fails partway, earlier items stay in the list, but no
								// success message was sent, so the error view is what shows.
								mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_EXCEPTION);
							}

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_EXCEPTION);
		}
	}

	/**
	 * Thumbnails are drawn with corners rounded to a radius of 10 pixels.
	 */
	private void initImageLoader() {
		m_imageLoader = ImageLoader.getInstance();
		m_options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(10)).build();
	}

	/**
	 * Runs on every onCreateView; the request is sent only when the list is null or empty, so a
	 * view rebuilt while results are still held shows them without fetching again.
	 */
	private void init() {
		pageGridView.setAdapter(new ItemAdapter());
		pageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});
		initImageLoader();
		if (m_videoInfos == null) {
			m_videoInfos = new ArrayList<Video>();
			AsyncVideosInfoRequest();
			loadableContainer.showLoading();
		} else if (m_videoInfos.size() == 0) {
			AsyncVideosInfoRequest();
			loadableContainer.showLoading();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_CHANNEL_DATA_SUCCESS:
				((BaseAdapter) pageGridView.getAdapter()).notifyDataSetChanged();
				loadableContainer.showContent();
				break;
			case LOAD_CHANNEL_DATA_FAILURE:
			case LOAD_CHANNEL_DATA_EXCEPTION:
				loadableContainer.showNetworErrContent();
				break;
			}
		}
	};

	/**
	 * 适配器
	 */
	public class ItemAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView mImageView;
			TextView m_Title;
		}

		@Override
		public int getCount() {
			// The count is capped at one page: 20 results give 15 cells, 7 give 7, and a null or
			// empty list gives 0.
			int cnt = 0;
			if (m_videoInfos != null) {
				if (m_videoInfos.size() > 0
						&& m_videoInfos.size() <= MAX_NUM_PER_PAGE) {
					cnt = m_videoInfos.size();
				} else if (m_videoInfos.size() > MAX_NUM_PER_PAGE) {
					cnt = MAX_NUM_PER_PAGE;
				}
			}
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InlinedApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder mHolder;
			// A new row is inflated only when there is no recycled view; its child views are made
			// unfocusable so focus and clicks go to the row itself.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = m_inflater.inflate(R.layout.items, null);
				convertView.setFocusable(true);
				convertView.setClickable(true);
				mHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.cellImage);
				mHolder.m_Title = (TextView) convertView
						.findViewById(R.id.cellTitle);
				mHolder.mImageView.setFocusable(false);
				mHolder.m_Title.setFocusable(false);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.m_Title.setText(m_videoInfos.get(position).getTitle());
			// The title is shown again on every bind because a recycled row may still have it
			// hidden from an earlier image load.
			mHolder.m_Title.setVisibility(View.VISIBLE);
			m_imageLoader.displayImage(m_videoInfos.get(position)
					.getThumbnail(), mHolder.mImageView, m_options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Once the thumbnail has loaded, the title is hidden so only the image
							// shows; if loading fails, the title stays visible.
							mHolder.m_Title.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							Log.e("show failed", m_videoInfos.get(position)
									.getTitle());
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}
					});
			// The listener is set again on every bind, so a recycled row always opens the position
			// it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("contentType", "contentType" + m_type);
					Intent i = new Intent();
					i.setClass(m_context, PlayerActivity.class);
					Bundle bun = new Bundle();
					// The whole result list is passed, including any items beyond the 15 shown,
					// along with the tapped position as the starting index.
					bun.putSerializable("playList", m_videoInfos);
					i.putExtras(bun);
					i.putExtra("index", position);
					startActivity(i);
				}

			});
			return convertView;

		}
	}

	/* ******************对视频进行处理进程结束 ************* */

}
