/*
 * Lists one content category as pages of grids. onCreate reads the content type and an id from the
 * launching intent, binds the pager, the arrow buttons and five page-number labels, and then sends
 * one HTTP request whose JSON reply gives only a total item count. The response callback stores
 * that count and posts a message to mHandler. On the main thread, mHandler turns the count into a
 * page count, fills the page-number labels and only then installs PageAdapter, whose getCount and
 * getItem read that page count. Each page comes from gridViewInst.newInstance, which gets the page
 * index, type, id and the page size computed in initUi.
 */
package activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.mode.Video;

import common.AsyncRequest;

import java.util.ArrayList;

import list.gridViewInst;

import org.json.JSONArray;
import org.json.JSONObject;

public class contentsTable extends FragmentActivity {


	/**
	 * The page area handed to every grid page. Both sizes come from the fixed FULL_HEIGHT by
	 * FULL_WITHD frame, not from the real screen size.
	 */
	private float m_pageHeight;
	private float m_pageWidth;
	public static final float FULL_HEIGHT = 1080;
	public static final float FULL_WITHD = 1920;
	public static final float MARGINLEFT = 50f;
	public static final float MARGINRIGHT = 50f;
	public static final int LOAD_CHANNEL_DATA_SUCCESS = 0;
	public static final int LOAD_CHANNEL_DATA_FAILURE = 1;
	public static final int LOAD_CHANNEL_DATA_EXCEPTION = 2;
	
	/**
	 * Item count from the last server reply. It stays 0 until a reply sets it, and the handler
	 * does nothing while it is 0.
	 */
	private int m_totalNum;
	/**
	 * Read by PageAdapter.getCount and by the next-button and label bounds; the handler overwrites
	 * this starting value before the adapter is installed.
	 */
	private int m_totalPageNum = 10;
	
	Dialog dialog;
	
	private TextView m_maxPageNum;
	private TextView m_curPageNum;
	
	/**
	 * Zero-based index of the shown page, kept by onPageSelected. The arrow buttons and the
	 * media-next key step from it.
	 */
	private int m_pageIndex;
	
	private ImageButton btnPrevPage;
	private ImageButton btnNextPage;
	
	private int m_type = 0;
	private int m_vid = 0;
	private ViewPager vPager;
	private static View.OnKeyListener m_KeyListener;
	
	/**
	 * Five page-number labels around the current page: m_num3 is the current page, m_num1 and
	 * m_num2 are the two before it, and m_num4 and m_num5 are the two after it.
	 */
	private TextView m_num1;
	private TextView m_num2;
	private TextView m_num3;
	private TextView m_num4;
	private TextView m_num5;
	private ImageView m_title;
	ArrayList<Video> m_videoInfos;
	/**
	 * Created on the main thread along with the activity, so the network callback posts here and
	 * every view update below runs on the main thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case LOAD_CHANNEL_DATA_SUCCESS:
				// A count of zero, for example from an empty JSON array, leaves the pager without
				// an adapter and the labels untouched.
				if(m_totalNum > 0) {
					// 15 items per page
					if(m_totalNum % gridViewInst.MAX_NUM_PER_PAGE == 0) {
						m_totalPageNum = m_totalNum/gridViewInst.MAX_NUM_PER_PAGE;
						m_maxPageNum.setText(String.valueOf(m_totalPageNum)+"页");
					}
					else {
						// Rounds up. With 15 per page, 31 items give 31/15 + 1 = 3 pages, while 30
						// items take the branch above and give exactly 2.
						m_totalPageNum = m_totalNum/gridViewInst.MAX_NUM_PER_PAGE + 1;
						m_maxPageNum.setText(String.valueOf(m_totalPageNum)+"页");
					}
					// The page count must be set before initAdapte, because the new adapter reads
					// it through getCount as soon as it is attached.
					initPageNumShow(m_totalPageNum);
					initAdapte();
				}
				break;
			}
		}

	};
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// contentType picks the title image, the request URL and how the reply is counted.
		// homeActivity passes only this extra, so vid stays 0 when it launches this screen.
		m_type = intent.getIntExtra("contentType", TuxiaobeiApplication.SONG);
		m_vid = intent.getIntExtra("vid", 0);
		setContentView(R.layout.viewpage);
		
		initUi();
		
		// Runs after initUi because the reply later updates the views that initUi finds.
		AsyncVideosInfoRequest();
		
	}
	

	private void initUi() {
		vPager = (ViewPager)findViewById(R.id.viewPage);
		vPager.setFocusable(true);
		vPager.setCurrentItem(0);
		m_pageIndex = 0;
		
		btnPrevPage = (ImageButton)findViewById(R.id.btLeft);
		btnNextPage = (ImageButton)findViewById(R.id.btRight);
		
		RelativeLayout topBar = (RelativeLayout)findViewById(R.id.topbar);
		RelativeLayout bottomBar = (RelativeLayout)findViewById(R.id.buttombar);
		
		// The bars are not laid out yet in onCreate, so their heights come from the layout.
		m_pageHeight = FULL_HEIGHT - topBar.getLayoutParams().height - bottomBar.getLayoutParams().height;
		// With both margins at 50 the width is 1920 - 50 - 50 = 1820. With bar heights of 100 and
		// 80, the height would be 1080 - 100 - 80 = 900.
		m_pageWidth = FULL_WITHD - MARGINLEFT - MARGINRIGHT;
			
		m_maxPageNum = (TextView)findViewById(R.id.textMaxNum);
		m_curPageNum = (TextView)findViewById(R.id.textCurNum);
		m_title = (ImageView)findViewById(R.id.imageView_title);

		m_num1 = (TextView)findViewById(R.id.textNum1);
		m_num2 = (TextView)findViewById(R.id.textNum2);
		m_num3 = (TextView)findViewById(R.id.textNum3);
		m_num4 = (TextView)findViewById(R.id.textNum4);
		m_num5 = (TextView)findViewById(R.id.textNum5);
		btnPrevPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the first page (index 0) there is no earlier page, so the click is ignored.
				if((m_pageIndex+1) <= 1) {
					return;
				}
				vPager.setCurrentItem((m_pageIndex-1));
			}
		});
		
		btnNextPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps forward only while a next page exists. On the last of 3 pages, index 2 + 1
				// = 3 is not below 3, so nothing happens.
				if((m_pageIndex+1) < m_totalPageNum) {
					vPager.setCurrentItem((m_pageIndex+1));
				}
			}
		});
		
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				m_pageIndex = position;
				// Labels are one-based. At position 0 of 3 pages, m_num3 shows 1, m_num1 and
				// m_num2 hide, m_num4 shows 2 and m_num5 shows 3. At position 2, m_num1 and m_num2
				// show 1 and 2 and both right-hand labels hide.
				int page = position+1;
				m_curPageNum.setText(String.valueOf(page));
				m_num3.setVisibility(View.VISIBLE);
				m_num3.setText(String.valueOf(page));
				if((page-1) > 0) {
					m_num2.setVisibility(View.VISIBLE);
					m_num2.setText(String.valueOf(page-1));
				}
				else {
					m_num2.setVisibility(View.INVISIBLE);
				}
				
				
				if((page-2) > 0) {
					m_num1.setVisibility(View.VISIBLE);
					m_num1.setText(String.valueOf(page-2));
				}
				else {
					m_num1.setVisibility(View.INVISIBLE);
				}
				
				if((page+1) <= m_totalPageNum) {
					m_num4.setVisibility(View.VISIBLE);
					m_num4.setText(String.valueOf(page+1));
				}
				else {
					m_num4.setVisibility(View.INVISIBLE);
				}
				
				if((page+2) <= m_totalPageNum) {
					m_num5.setVisibility(View.VISIBLE);
					m_num5.setText(String.valueOf(page+2));
				}
				else {
					m_num5.setVisibility(View.INVISIBLE);
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Only the six list and topic types set a title image. The three detail types leave it as
		// the layout has it, and any other value changes nothing.
		switch(m_type) {
		case TuxiaobeiApplication.SONG:
			m_title.setBackgroundResource(R.drawable.song_title);
			break;
		case TuxiaobeiApplication.STORY:			
			m_title.setBackgroundResource(R.drawable.story_title);
			break;
		case TuxiaobeiApplication.POETRY:
			m_title.setBackgroundResource(R.drawable.poetry_title);
			break;
		case TuxiaobeiApplication.SONGSER:
			m_title.setBackgroundResource(R.drawable.songser_title);
			break;
		case TuxiaobeiApplication.STORYSER:			
			m_title.setBackgroundResource(R.drawable.storyser_title);
			break;
		case TuxiaobeiApplication.POETRYSER:
			m_title.setBackgroundResource(R.drawable.poetryser_title);
			break;
		case TuxiaobeiApplication.SONGSERDETAIL:
			break;
		case TuxiaobeiApplication.STORYSERDETAIL:
			break;
		case TuxiaobeiApplication.POETRYSERDETAIL:
			break;
		}
	}
	
	private void AsyncVideosInfoRequest() {
		String leftUrl = null;
		// Each list type queries the list endpoint with its own typeid, and each topic type
		// queries the topic endpoint with its own ty value. The three detail types share one
		// endpoint keyed by m_vid. Any other type returns before a request is made.
		switch(m_type) {
		case TuxiaobeiApplication.SONG:
			leftUrl = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=1&curPage=1&typeid=1";
			break;
		case TuxiaobeiApplication.STORY:
			leftUrl = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=1&curPage=1&typeid=2";
			break;
		case TuxiaobeiApplication.POETRY:
			leftUrl = "http://app.kidsvideo.example/action/app-txb-getlist.php?pageNo=1&curPage=1&typeid=3";
			break;
		case TuxiaobeiApplication.SONGSER:	
			leftUrl = "http://app.kidsvideo.example/action/app-txb-ztlist.php?ty=1";
			break;
		case TuxiaobeiApplication.STORYSER:	
			leftUrl = "http://app.kidsvideo.example/action/app-txb-ztlist.php?ty=2";
			break;
		case TuxiaobeiApplication.POETRYSER:	
			leftUrl = "http://app.kidsvideo.example/action/app-txb-ztlist.php?ty=3";
			break;
		case TuxiaobeiApplication.SONGSERDETAIL:
		case TuxiaobeiApplication.STORYSERDETAIL:		
		case TuxiaobeiApplication.POETRYSERDETAIL:
			leftUrl = "http://app.kidsvideo.example/action/app-txb-ztart.php?pageNo=1&curPage=1&act="+m_vid;
			break;
		default:
			return;
		}
		try {
			// The response handler runs later; this try covers only building and sending the
			// request.
			AsyncRequest.getInstance().get(leftUrl, null,new JsonHttpResponseHandler() {
				
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONArray response) {
					m_videoInfos = new ArrayList<Video>();
		    		try {
		    			// List and detail replies carry a total field on each element, and the
		    			// last element's value wins. Topic replies are counted by their number of
		    			// elements.
		    			switch(m_type) {
		    			case TuxiaobeiApplication.SONG:
		    			case TuxiaobeiApplication.STORY:
		    			case TuxiaobeiApplication.POETRY:
			    			for(int index = 0; index < response.length(); index++) {
			    				JSONObject jsonObject = response.getJSONObject(index);
			    				m_totalNum = jsonObject.getInt("total");
			    			}
			    			break;
		    			case TuxiaobeiApplication.SONGSER:
		    			case TuxiaobeiApplication.STORYSER:
		    			case TuxiaobeiApplication.POETRYSER:
		    				m_totalNum = response.length();
		    				break;
		    			case TuxiaobeiApplication.SONGSERDETAIL:
		    			case TuxiaobeiApplication.STORYSERDETAIL:		
		    			case TuxiaobeiApplication.POETRYSERDETAIL:		 
			    			for(int index = 0; index < response.length(); index++) {
			    				JSONObject jsonObject = response.getJSONObject(index);
			    				m_totalNum = jsonObject.getInt("total");
			    			}
			    			break;
		    			}
		    			// Posting hands page setup to mHandler rather than touching views here. A
		    			// missing total field or a non-object element jumps to the catch, which
		    			// posts the exception code instead.
		    			mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_SUCCESS);
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    			mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_EXCEPTION);
		    		}
				}
				
				public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
			            Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				};
			});
		} catch(Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(LOAD_CHANNEL_DATA_EXCEPTION);
		}
	}
	/**
	 * Sets the starting label row for page 1: the current page in m_num3 and up to two following
	 * pages in m_num4 and m_num5. A count of 0 or less changes nothing, and m_num1 and m_num2 are
	 * never touched here.
	 */
	private void initPageNumShow(int maxPageNum) {
		if(maxPageNum == 1) {
			m_num3.setText("1");
			m_num3.setVisibility(View.VISIBLE);
		}
		else if(maxPageNum == 2) {
			m_num3.setText("1");
			m_num4.setText("2");
			m_num3.setVisibility(View.VISIBLE);
			m_num4.setVisibility(View.VISIBLE);
		}
		else if(maxPageNum >= 3) {
			m_num3.setText("1");
			m_num4.setText("2");
			m_num5.setText("3");
			m_num3.setVisibility(View.VISIBLE);
			m_num4.setVisibility(View.VISIBLE);
			m_num5.setVisibility(View.VISIBLE);
		}
	}
	private void initAdapte() {
		// Builds a new adapter each time. It creates grid pages from the current m_totalPageNum
		// and the page size fixed in initUi.
		vPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
 		m_num3.setVisibility(View.VISIBLE);
		m_num3.setText(String.valueOf(1));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			// Advances one page from the index kept by onPageSelected. The key event is still
			// passed to the base class afterwards.
			vPager.setCurrentItem(m_pageIndex+1);
			break;
		}
		return super.onKeyDown(keyCode,event);	
	}
	/**
	 * Fragments that leave the pager's offscreen range are destroyed with their state saved, and
	 * getItem recreates them when the user returns.
	 */
	class PageAdapter extends FragmentStatePagerAdapter {

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return m_totalPageNum;
		}

		@Override
		public Fragment getItem(int index) {
            Fragment fragment = null;
            // Returns null for an index at or past m_totalPageNum. The pager asks only for indices
            // below getCount, which returns that same value.
            if(index < m_totalPageNum) {
            	fragment = gridViewInst.newInstance(index,m_type,contentsTable.this,m_pageWidth,m_pageHeight,m_vid);
            }
            return fragment;
		}

		
	}
}
