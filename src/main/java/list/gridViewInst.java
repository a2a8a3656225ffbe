/*
 * Shows one page of video tiles in a grid, for song, story or poetry lists, topic lists, or the
 * videos of one topic. newInstance puts page, type and topic id in the fragment arguments and
 * keeps the context and page size in static fields; onCreate reads the arguments, and onCreateView
 * inflates the layout and calls init. init sizes the cells and sets the adapter, then either
 * reuses a page from the application's global maps or sends an HTTP request. The request callbacks
 * post a code to mHandler, which refreshes the grid or shows the error view. Tapping a tile opens
 * a topic's list or the player.
 */
package list;

import activities.contentsTable;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.ui.PlayerActivity;

import common.AsyncRequest;
import common.LoadableContainer;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class gridViewInst extends Fragment { 
	private View view;	
	private LoadableContainer loadableContainer;
	private GridView pageGridView;	
	private LayoutInflater m_inflater;
	/**
	 * One-based page number: onCreate sets it to the "page" argument plus one, so page 0 requests
	 * curPage=1 and uses the cache key "1".
	 */
	private int m_pageIndex = 1;
	/**
	 * Static, so every instance shares the page size from the most recent newInstance call; init
	 * reads the width each time a view is built.
	 */
	static float m_pageWidth;	
	static float m_pageHeight; 
	int m_type;
	static ArrayList<Video> m_videoInfoTmp = null;	
	/**
	 * Items the adapter draws; null until init runs, then either a cached list or an empty list
	 * that onSuccess replaces with the parsed one.
	 */
	ArrayList<Video> m_videoInfos = null;	
	private ImageLoader m_imageLoader;
	DisplayImageOptions m_options;
	private DisplayImageOptions options_default;	
	/**
	 * Page size: it matches the pageNo=15 sent in the paged requests, the offset used to page
	 * through topic lists, and the cap in getCount.
	 */
	public static final int MAX_NUM_PER_PAGE = 15; 
	/**
	 * Grid layout constants; init splits the page width into COLUMNNUM cells separated by VSPACE
	 * and takes ITEMPADDING off each side of the image.
	 */
	public static final float COLUMNNUM = 4; 
	public static final float HSPACE = 20;		
	public static final float VSPACE = 40;		
	public static final float ITEMPADDING = 10; 	
	private float m_itemWidth;	
	private float m_imageWidth;
	private ImageSize m_imageSize;	
	Dialog dialog;
	
	/**
	 * Application context set by newInstance and shared by all instances; here it only names the
	 * target class of the intents.
	 */
	static Context m_context;	
	private int m_pos;
	/**
	 * Id of the topic whose videos the detail types fetch; it is sent as the act parameter and is
	 * 0 when not given.
	 */
	private int m_vid = 0;	
	/**
	 * Message codes posted to mHandler by the request callbacks.
	 */
	public static final int LOAD_CHANNEL_DATA_SUCCESS = 0;
	public static final int LOAD_CHANNEL_DATA_FAILURE = 1;
	public static final int LOAD_CHANNEL_DATA_EXCEPTION = 2;	
	
	/**
	 * Builds a fragment for one page and stores the vid in the arguments for the detail types. The
	 * width and height go to static fields, so they apply to every instance whose view is built
	 * afterwards.
	 */
	public static gridViewInst newInstance(int page, int type, Context context, float width, float height, int vid) {
		
		Log.e("create", "create"+page);
        gridViewInst fragment = new gridViewInst();

        Bundle args = new Bundle();
        args.putInt("page", page);        
        args.putInt("vid", vid);
        args.putInt("contentType", type);
        fragment.setArguments(args);
       
        m_context = context.getApplicationContext();	
        
        m_pageWidth = width;	 	        
        m_pageHeight = height; 
        
        return fragment;
    }
	/**
	 * Same as the other factory but with no vid argument, so onCreate reads vid as 0; the list
	 * goes to a static field shared by all instances.
	 */
	public static gridViewInst newInstance(int page, int type, Context context, float width, float height, ArrayList<Video> videoinfo) {
		
		Log.e("create", "create"+page);
        gridViewInst fragment = new gridViewInst();

        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("contentType", type);
        fragment.setArguments(args);
       
        m_context = context.getApplicationContext();
        m_videoInfoTmp = videoinfo;
        m_pageWidth = width;	 	        
        m_pageHeight = height; 
        
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments carry a zero-based page, while this fragment works with one-based numbers;
        // the type falls back to SONG when missing.
        m_pageIndex = args.getInt("page", 0)+1;
        m_vid = args.getInt("vid", 0);
        m_type = args.getInt("contentType", TuxiaobeiApplication.SONG);
    }    
	/**
	 * Bound to the looper of the thread that constructs the fragment; the request callbacks only
	 * post codes here, so all view changes run on that thread.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_CHANNEL_DATA_SUCCESS:
				((BaseAdapter) pageGridView.getAdapter()).notifyDataSetChanged();
				loadableContainer.showContent();
				break;
			case LOAD_CHANNEL_DATA_FAILURE:
				// A failed request and a parse or request exception both end in the same network
				// error view.
				loadableContainer.showNetworErrContent();
				break;
			case LOAD_CHANNEL_DATA_EXCEPTION:
				loadableContainer.showNetworErrContent();
				break;

			}
		}
	}; 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_inflater = inflater;
		view = inflater.inflate(R.layout.gridview, container, false);
	
		loadableContainer = (LoadableContainer)view.findViewById(R.id.loadableContainer);
		pageGridView = (GridView)view.findViewById(R.id.listgridView);	
		
		init();  
		return view;
	}
	private void AsyncVideosInfoRequest() {
		String url;
		// Picks the endpoint: the three plain types page with pageNo=15 and curPage, the three
		// topic-list types fetch their whole list by category, and the detail types page through
		// the videos of topic m_vid. Any other type sends no request.
		switch(m_type) {
			case TuxiaobeiApplication.SONG:			
				url = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=15&curPage="+m_pageIndex+"&typeid=1";
				Log.e("url", url);
				break;
			case TuxiaobeiApplication.STORY:
				url = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=15&curPage="+m_pageIndex+"&typeid=2";
				Log.e("url", url);
				break;
			case TuxiaobeiApplication.POETRY:
				url = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=15&curPage="+m_pageIndex+"&typeid=3";
				break;
			case TuxiaobeiApplication.SONGSER:
				url = "http://app.kidsvideo.example/action/app-txb-ztlist.php?ty=1";
				break;
			case TuxiaobeiApplication.STORYSER:
				url = "http://app.kidsvideo.example/action/app-txb-ztlist.php?ty=2";
				break;
			case TuxiaobeiApplication.POETRYSER:
				url = "http://app.kidsvideo.example/action/app-txb-ztlist.php?ty=3";
				break;
			case TuxiaobeiApplication.SONGSERDETAIL:
			case TuxiaobeiApplication.STORYSERDETAIL:
			case TuxiaobeiApplication.POETRYSERDETAIL:
				url = "http://app.kidsvideo.example/action/app-txb-ztart.php?pageNo=15&curPage="+m_pageIndex+"&act="+m_vid;
				Log.e("url", url);
				break;
			default:
				return;
		}
		try{
			// The JSON handler calls one onFailure overload depending on what the server sent
			// back; each overload posts FAILURE.
			AsyncRequest.getInstance().get(url, null, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e("http", "http error"+responseString);
						super.onFailure(statusCode, headers, responseString, throwable);
						mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_FAILURE);
					}
					// No reply, or an error reply in JSON, comes to one of these instead.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_FAILURE);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_FAILURE);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
		            	// A fresh list replaces the one the adapter holds; its items appear only
		            	// when the SUCCESS message triggers notifyDataSetChanged.
		            	m_videoInfos = new ArrayList<Video>();
		            	try {		            		
		            		switch(m_type) {	
		            		case TuxiaobeiApplication.SONG:
		            		case TuxiaobeiApplication.STORY:		            			
		            		case TuxiaobeiApplication.POETRY:	
		            			// getInt and getString throw when a key is missing, which lands in
		            			// the catch below and posts EXCEPTION; items added before the bad
		            			// one stay in m_videoInfos.
		            			for (int i = 0; i < response.length(); i++) {
		                			JSONObject item = response.getJSONObject(i);	                			
		        					Video video = new Video();
		        					video.setVid(item.getInt("vid"));
		        					video.setTitle(item.getString("title"));
		        					video.setThumbnail(item.getString("Thumbnail"));
		        					video.setVideoURL(item.getString("videoURL"));
		        					video.setLeCode(item.getString("le"));
		        					// Le playback is enabled only when the line field is exactly
		        					// "le".
		        					video.setLeEnable(item.getString("line").compareTo("le") == 0);
		        					video.setTVLeCode(item.getString("tv_le_vu"));
		        					m_videoInfos.add(video);
		            			}		            				            			
		            			// Stores the page under its number as a string, the same key init
		            			// checks, so rebuilding this page later skips the request. Because
		            			// this runs after the loop, nothing is cached when parsing throws.
		            			switch(m_type) {
		        	            	case TuxiaobeiApplication.SONG:
		        	            		TuxiaobeiApplication.g_songList.put(String.valueOf(m_pageIndex), m_videoInfos);
		        	            		Log.e("put songlist", "songlist"+String.valueOf(m_pageIndex));
		        	            		break;
		        	        		case TuxiaobeiApplication.STORY:
		        	        			TuxiaobeiApplication.g_storyList.put(String.valueOf(m_pageIndex), m_videoInfos);
		        	        			break;
		        	        		case TuxiaobeiApplication.POETRY:		        	        			
		        	        			TuxiaobeiApplication.g_poetryList.put(String.valueOf(m_pageIndex), m_videoInfos);
		        	        			break;
		        	            	}
		            			break;
		            		case TuxiaobeiApplication.SONGSER:
		            		case TuxiaobeiApplication.STORYSER:
		            		case TuxiaobeiApplication.POETRYSER:
		            			// the topic list comes back whole, so skip the earlier pages
		            			for (int i = (m_pageIndex - 1) * MAX_NUM_PER_PAGE; i < response.length(); i++) {
		                			JSONObject item = response.getJSONObject(i);	                			
		        					Video video = new Video();
		        					video.setVid(item.getInt("vid"));
		        					video.setTitle(item.getString("title"));
		        					video.setThumbnail(item.getString("Thumbnail"));
		        					m_videoInfos.add(video);
		            			}
		            			break;
		            		case TuxiaobeiApplication.SONGSERDETAIL:
		            		case TuxiaobeiApplication.STORYSERDETAIL:
		            		case TuxiaobeiApplication.POETRYSERDETAIL:
		            			// Detail items are read without a vid; onClick uses vid only for
		            			// the topic-list types, and detail items go straight to the
		            			// player.
		            			for (int i = 0; i < response.length(); i++) {
		                			JSONObject item = response.getJSONObject(i);	                			
		        					Video video = new Video();
		        					video.setTitle(item.getString("title"));
		        					video.setThumbnail(item.getString("Thumbnail"));
		        					video.setVideoURL(item.getString("videoURL"));
		        					video.setLeCode(item.getString("le"));
		        					video.setLeEnable(item.getString("line").compareTo("le") == 0);
		        					video.setTVLeCode(item.getString("tv_le_vu"));
		        					m_videoInfos.add(video);
		            			}
		            			break;
		            		}		            		
		            		// Also sent for an empty array, which then shows an empty grid rather
		            		// than the error view.
		            		mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_SUCCESS);		            		
						}catch(Exception e){
							e.printStackTrace();
							mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_EXCEPTION);
						}	
					}		   
		});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_EXCEPTION);
		}
    }   
   
    private void initImageLoader() {

		m_imageLoader = ImageLoader.getInstance();
		// Every thumbnail is drawn with corners rounded to a 10-pixel radius.
		m_options = new DisplayImageOptions.Builder()  
        .displayer(new RoundedBitmapDisplayer(10))  
        .build();
	}
    private void init() {
    	pageGridView.setFocusable(true);
    	// Example: a page 1280 wide gives (1280 - 3 * 40) / 4 = 290 per cell and 290 - 2 * 10 =
    	// 270 for the square image size.
    	m_itemWidth = ((m_pageWidth - (COLUMNNUM - 1) * VSPACE) / COLUMNNUM);
    	m_imageWidth = m_itemWidth - ITEMPADDING * 2;    	
    	m_imageSize = new ImageSize((int)m_imageWidth, (int)m_imageWidth);    	   	
    	Log.e("width", "width"+m_imageWidth);
    	// The adapter is set before any data exists; it reads m_videoInfos on every call, so a
    	// list assigned later shows up on the next refresh.
    	pageGridView.setAdapter(new ItemAdapter());
    	// Clicks are handled by each cell's own listener set in getView; this one only logs.
    	pageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("setOnItemClickListener", "setOnItemClickListener"+m_pos);
			}			
		});
		initImageLoader();
		
		// Plain lists first look in the application's per-type map keyed by page number; a hit
		// reuses that list and returns without a request. Topic and detail types look up no cache
		// here and always fall through to a request, while unknown types return with nothing
		// loaded.
		switch(m_type) {		
		case TuxiaobeiApplication.SONG:
        	if(TuxiaobeiApplication.g_songList.containsKey(String.valueOf(m_pageIndex))) {
        		m_videoInfos = TuxiaobeiApplication.g_songList.get(String.valueOf(m_pageIndex));        	
        		loadableContainer.showContent();	
        		return;
        	}     		
			break;
		case TuxiaobeiApplication.STORY:
			if(TuxiaobeiApplication.g_storyList.containsKey(String.valueOf(m_pageIndex))) {
				m_videoInfos = TuxiaobeiApplication.g_storyList.get(String.valueOf(m_pageIndex));        	
        		loadableContainer.showContent();	
        		return;
        	}    
			break;
		case TuxiaobeiApplication.POETRY:
			if(TuxiaobeiApplication.g_poetryList.containsKey(String.valueOf(m_pageIndex))) {
				m_videoInfos = TuxiaobeiApplication.g_poetryList.get(String.valueOf(m_pageIndex));        	
        		loadableContainer.showContent();	
        		return;
        	}    
			break;
		case TuxiaobeiApplication.SONGSER:
		case TuxiaobeiApplication.STORYSER:
		case TuxiaobeiApplication.POETRYSER:
		case TuxiaobeiApplication.SONGSERDETAIL:
		case TuxiaobeiApplication.STORYSERDETAIL:
		case TuxiaobeiApplication.POETRYSERDETAIL:	
			
			break;
		default:
			return;
		}
		// A null list on the first build, or an empty one left by an earlier build with no result
		// or an empty reply, triggers a new request. Results reach the views only through mHandler
		// messages, after showLoading has run.
		if(m_videoInfos == null) {
			m_videoInfos = new ArrayList<Video>();
			AsyncVideosInfoRequest();	
			loadableContainer.showLoading();
		} else if(m_videoInfos.size() == 0) {
			AsyncVideosInfoRequest();	
			loadableContainer.showLoading();
		}
    }	
	/**
	 * Opens contentsTable with the same "contentType" and "vid" keys that newInstance stores in
	 * the arguments.
	 */
	private void startNewActivity(int type, int vid) {

        Intent intent = new Intent();
        intent.setClass(m_context, contentsTable.class);
        intent.putExtra("contentType", type);
        intent.putExtra("vid", vid);
        startActivity(intent);

    }	
	public class ItemAdapter extends BaseAdapter {        
		/**
		 * A null or empty list gives 0, and more than 15 items, as with a topic list fetched
		 * whole, still shows 15. Example: 40 entries from page 1 show entries 0 to 14.
		 */
		public int getCount() {			
			if(m_videoInfos != null) {
				if(m_videoInfos.size() > 0 && m_videoInfos.size() <= MAX_NUM_PER_PAGE)
					return m_videoInfos.size();
				else if(m_videoInfos.size() > MAX_NUM_PER_PAGE)
					return MAX_NUM_PER_PAGE;
			}
			return 0;
		}
        public Object getItem(int position) {
            return null;
        }         
        public long getItemId(int position) {
            return position;
        }
        /**
         * Stored on each cell with setTag so recycled cells skip findViewById.
         */
        class ViewHolder
	     {
	    	 ImageView mImageView;
	         TextView  m_Title;	
	         
	     }
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder mHolder = null;
            // A new cell makes itself focusable and clickable while its image and title give up
            // focus, so the whole tile takes focus and receives the clicks.
            if (convertView==null) {
                mHolder = new ViewHolder();
                convertView = m_inflater.inflate(R.layout.items, null);
                convertView.setFocusable(true);
                convertView.setClickable(true);
                
                mHolder.mImageView = (ImageView) convertView.findViewById(R.id.cellImage);
                mHolder.m_Title    = (TextView) convertView.findViewById(R.id.cellTitle);
                
                mHolder.mImageView.setFocusable(false);
                mHolder.m_Title.setFocusable(false);
                
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            } 
            
            mHolder.m_Title.setText(m_videoInfos.get(position).getTitle()); 
            // Reset to visible on every bind, because a recycled cell may still have the title
            // hidden by an earlier image load.
            mHolder.m_Title.setVisibility(View.VISIBLE);
    		
    		final ViewHolder holder = mHolder;
    		// The title stays as a placeholder until the thumbnail arrives and is hidden once it
    		// loads; on failure it stays visible and the failure is logged.
    		m_imageLoader.displayImage(m_videoInfos.get(position).getThumbnail(), mHolder.mImageView, m_options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {		
						Log.e("show failed", m_videoInfos.get(position).getTitle());
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.m_Title.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}                	
                });   
            // A new listener is set on each bind so the captured position matches the item now
            // shown. Topic-list types open the matching detail list for the tapped item's vid; the
            // playable types open the player.
            convertView.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		Log.e("contentType", "contentType"+m_type);
                		switch(m_type) {
                		case TuxiaobeiApplication.SONGSER:
                			startNewActivity(TuxiaobeiApplication.SONGSERDETAIL, m_videoInfos.get(position).getVid());
                			break;
                		case TuxiaobeiApplication.STORYSER:
                			startNewActivity(TuxiaobeiApplication.STORYSERDETAIL, m_videoInfos.get(position).getVid());
                			break;
                		case TuxiaobeiApplication.POETRYSER:
                			startNewActivity(TuxiaobeiApplication.POETRYSERDETAIL, m_videoInfos.get(position).getVid());
                			break;
                		case TuxiaobeiApplication.SONG:
                		case TuxiaobeiApplication.STORY:
                		case TuxiaobeiApplication.POETRY:
                		case TuxiaobeiApplication.SONGSERDETAIL:
                		case TuxiaobeiApplication.STORYSERDETAIL:
                		case TuxiaobeiApplication.POETRYSERDETAIL:
                			Intent intent = new Intent();
                			intent.setClass(m_context, PlayerActivity.class);
                			Bundle bundle = new Bundle();
                			// The player gets the entire list as one serializable extra plus the
                			// tapped index, not just the one video.
                			bundle.putSerializable("playList", m_videoInfos);
                			intent.putExtras(bundle);
                			intent.putExtra("index", position);
                			startActivity(intent); 
                			break;
                		}                		
                	}
                });
            return convertView;
        }
	}
	
}
