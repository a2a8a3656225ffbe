package activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.allebex.txbtv.R;
import com.allebex.txbtv.mode.Video;

import common.AsyncRequest;

import java.util.ArrayList;

import list.searchList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen: a non-empty query fetches match totals, the total is turned into 15-result pages,
 * and a pager of searchList fragments is built from them.
 */
public class searchActivity extends FragmentActivity{
	/**
	 * The pager is this activity's own; the key listener and page index are static, so they are
	 * shared by every instance of the activity.
	 */
	private ViewPager vPager;
	private static View.OnKeyListener m_KeyListener;
	private static int m_pageIndex;
	private float  m_pageWidth;
    private float  m_pageHeight;
    private EditText m_searchText;
    private String m_searchName;
    private ImageButton m_searchButton;
    private int m_totalNum=0;
    private int m_vid=0;
    private int m_totalPageNum;
    private int m_type;
	
	ArrayList<Video> m_videoInfos;
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search);
		initUi();	
	}
	
	
	private void initUi() {
		vPager = (ViewPager) findViewById(R.id.searchViewPage);
		vPager.setFocusable(true);
		vPager.setCurrentItem(0);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public  void onPageSelected(int position) {
				// Kept so the media-next key can step one page past the current one.
				m_pageIndex = position;
			}
		});	
		
		m_searchText = (EditText)findViewById(R.id.searchInsert);
		
		m_searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard once the field loses focus.
				if(!hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// 从窗口中隐藏key board
					if (imm != null) {
						// 从窗口中隐藏soft Keyboard
						imm.hideSoftInputFromWindow(searchActivity.this.getWindow()
								.getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			}
		});
		
		m_searchButton = (ImageButton)findViewById(R.id.SearchCommand);
		m_searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   // An empty query sends no request.
			   if(m_searchText.getText().toString().length()>0){
				   AsyncVideosInfoRequest();
			   }
			}
		});
	}
	
	/**
	 * To get the total number of videos for pageview
	 */
	private void AsyncVideosInfoRequest(){
		try {
			// The query goes as the key parameter, which the client encodes whole, so "&", spaces and
			// non-ASCII text survive. Page fields stay at 1 because this call only reads totals.
			String url = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=1&curPage=1&action=tvsearch";
			final String searchName = m_searchText.getText().toString();
			 AsyncRequest.getInstance().get(url, new RequestParams("key", searchName), new JsonHttpResponseHandler(){
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		            	super.onFailure(statusCode, headers, responseString, throwable);
		            };
		            
		            @Override
					 public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		            	 // Reset first so a repeated search does not add to the previous total.
		            	 m_videoInfos = new ArrayList<Video>();
		            	 m_totalNum = 0;
		            	 
		            	 try {
								for(int i=0; i<response.length(); i++){
									JSONObject item   = response.getJSONObject(i);
									// Adds up "total" from every element. A missing or non-numeric
									// field throws and sends LOAD_CHANNEL_DATA_EXCEPTION instead.
									m_totalNum        += item.getInt("total");
				                }

								// The adapter is built through mHandler, which was created with
								// the activity and so runs on its thread. Its pages ask for the
								// query that this total is for.
								m_searchName = searchName;
								mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_SUCCESS);
							} catch (Exception e) {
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
	
	private void initAdapte() {
		vPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
		m_pageIndex = 0;
	}
	
	public static final int LOAD_CHANNEL_DATA_SUCCESS   = 0;
	public static final int LOAD_CHANNEL_DATA_FAILURE   = 1;
	public static final int LOAD_CHANNEL_DATA_EXCEPTION = 2;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case LOAD_CHANNEL_DATA_SUCCESS:
					// A total of 0 builds no adapter, unless earlier results are shown: then an
					// adapter of 0 pages clears them.
					if(m_totalNum > 0 || vPager.getAdapter() != null){
						// Rounds up to whole pages: 0 results give 0 pages, 30 give 2, 31 give 3.
						if(m_totalNum % searchList.MAX_NUM_PER_PAGE ==0)
						  m_totalPageNum = m_totalNum / searchList.MAX_NUM_PER_PAGE;
						else
						  m_totalPageNum = m_totalNum/searchList.MAX_NUM_PER_PAGE + 1;
						
						   // A fresh adapter per search makes getCount pick up the new page count.
						   initAdapte();
					   }
					break;
			}
		}
	};
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
     switch(keyCode){
		 case KeyEvent.KEYCODE_MEDIA_NEXT:
		 { 
			// ViewPager clamps an index past the last page, so pressing this on the last page
			// stays there.
			vPager.setCurrentItem(m_pageIndex+1);
		 }
		 	break;	 
      }
     
     // The key is still passed on, so default handling applies too.
     return super.onKeyDown(keyCode, event);
    }
    
	class PageAdapter extends FragmentStatePagerAdapter {
		public PageAdapter(FragmentManager fm) {
	        super(fm);
	     }
			
		 @Override  
	     public Fragment getItem(int position) {
	            searchList myFragment = null;
	            Log.e("totalPageNum", "totalPageNum"+m_totalPageNum);
	            
	  	        // Positions at or beyond the page count return null.
	  	        if (position < m_totalPageNum) {
	  	        	// The query is the one searched for, so text edited since changes no page.
	  	        	myFragment = searchList.newInstance(position, searchActivity.this, m_searchName);
	            }
	 
	  	        return myFragment;
	      
		 }

		 @Override
		 public int getCount() {
	           return m_totalPageNum;
		 }
		 
	     @Override
		 public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	     }
	}	
}
