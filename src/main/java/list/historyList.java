/*
 * Shows the locally stored watch history as a grid of video tiles, with the same layout and cell
 * design as the online lists. newInstance stores the page in the arguments and the application
 * context in a static field. onCreateView inflates the layout and calls init, which reads every
 * row of the history table into m_videoInfos through DBHelper and then switches the container to
 * content. The adapter draws at most 15 of those rows, and tapping a tile hands the whole list and
 * its position to the player.
 */
package list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allebex.txbtv.R;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.ui.PlayerActivity;
import com.allebex.txbtv.utils.DBHelper;

import common.LoadableContainer;

import java.util.ArrayList;

public class historyList extends Fragment { 
	private View view;	
	private LoadableContainer loadableContainer;
	private GridView pageGridView;
	private LayoutInflater m_inflater;
	
	/**
	 * One-based page number, set by onCreate from the page argument plus one.
	 */
	private int m_pageIndex = 1;
	
	int m_type;
	
	/**
	 * Filled once per instance from the database and then read by the adapter; null means not
	 * loaded yet.
	 */
	ArrayList<Video> m_videoInfos = null;	
	private ImageLoader m_imageLoader;
	DisplayImageOptions m_options;	
	private DisplayImageOptions options_default;		
	Dialog dialog;
	
	/**
	 * Cap on the tiles that getCount reports; rows past it are loaded and passed to the player but
	 * get no tile.
	 */
	public static final int MAX_NUM_PER_PAGE = 15; 
	public static final float COLUMNNUM = 4; 
	public static final float HSPACE = 20;		
	public static final float VSPACE = 40;		
	public static final float ITEMPADDING = 10; 	

	/**
	 * Static application context shared by every instance; used to open the database and to name
	 * the player class in intents.
	 */
	static Context m_context;	
	private int m_pos;
	
	private String searchName;
	private static int m_totalNum;
	public static final int LOAD_CHANNEL_DATA_SUCCESS = 0;
	public static final int LOAD_CHANNEL_DATA_FAILURE = 1;
	public static final int LOAD_CHANNEL_DATA_EXCEPTION = 2;
	/**
	 * Only the page goes into the arguments; the context is kept in the static field, so the
	 * context from the latest call is the one all instances use.
	 */
	public static historyList newInstance(int page, Context context) {
		Log.e("historyList", "historyList");	
        historyList fragment = new historyList();

        Bundle args = new Bundle();
        args.putInt("page", page);                        
        fragment.setArguments(args);       
       
        m_context = context.getApplicationContext();	
        
        return fragment;
    }   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        m_pageIndex = args.getInt("page", 0)+1;
    }    
 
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
    
    /**
     * Same rounded corners, 10-pixel radius, as the online grid.
     */
    private void initImageLoader() {

		m_imageLoader = ImageLoader.getInstance();
		m_options = new DisplayImageOptions.Builder()            
        .displayer(new RoundedBitmapDisplayer(10))  
        .build();
	}
    private void init() {
    	pageGridView.setAdapter(new ItemAdapter());
    	pageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}			
		});
		initImageLoader();	
		
		// Only the first build of the view loads from the database. A later build on the same
		// instance finds the list non-null and skips the load. Both switch to content.
		loadableContainer.showLoading();
		if(m_videoInfos == null) {			
			m_videoInfos = new ArrayList<Video>();
			
			// Every row of the history table is read, in the order the query returns them; for an
			// empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
			// the grid stays empty.
			DBHelper db = new DBHelper(m_context);
			Cursor cursor = db.query("history");
			Log.e("historyList", "historyList"+cursor.getCount());
			cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int timeIndex = cursor.getColumnIndex("time");
                int titleIndex = cursor.getColumnIndex("title");
                int imageURLIndex = cursor.getColumnIndex("imageURL");
                int videoURLIndex = cursor.getColumnIndex("videoURL");

                String time = cursor.getString(timeIndex);
                String title = cursor.getString(titleIndex);
                String imageURL = cursor.getString(imageURLIndex);
                String videoURL = cursor.getString(videoURLIndex);          
                Video video = new Video();
                video.setTitle(title);
                video.setThumbnail(imageURL);
                video.setVideoURL(videoURL);
                // The time column is read as text and parsed to a long; a non-numeric value throws
                // NumberFormatException out of init.
                video.setTime(Long.parseLong(time));
            	m_videoInfos.add(video);                               
                cursor.moveToNext();
            }		
			// Closed once all rows are copied into Video objects, so the adapter works only from
			// the list.
			cursor.close();
			db.close();
		}
		loadableContainer.showContent();
    }	
	
	public class ItemAdapter extends BaseAdapter {
        public ItemAdapter() {
            super();
        }
		/**
		 * A null or empty list gives 0; with more than 15 history rows, only the first 15 in query
		 * order get tiles.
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
        class ViewHolder
	     {
	    	 ImageView mImageView;
	         TextView  m_Title;	         
	     }
        /**
         * Same cell handling as the online grid: recycled cells reuse their holder from the tag,
         * and only the tile itself takes focus.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder mHolder = null;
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
            // Shown again on each bind because a recycled cell may still have its title hidden
            // from its last image.
            mHolder.m_Title.setVisibility(View.VISIBLE);
    		
    		final ViewHolder holder = mHolder;
    		// The title acts as a placeholder until the thumbnail loads and is hidden then; a
    		// failed load keeps it and logs the title.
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
            // History tiles always open the player, passing the full loaded list, including rows
            // beyond the 15 shown, and the tapped position.
            convertView.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		Log.e("contentType", "contentType"+m_type);
                		Intent intent = new Intent();
            			intent.setClass(m_context, PlayerActivity.class);
            			Bundle bundle = new Bundle();
            			bundle.putSerializable("playList", m_videoInfos);
            			intent.putExtras(bundle);
            			intent.putExtra("index", position);
            			startActivity(intent);   
                	}
                });
            return convertView;
        }
	}
	
}
