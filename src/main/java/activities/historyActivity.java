/*
 * Shows history in a one-page ViewPager. onCreate binds the pager and at once installs
 * PageAdapter, whose single page comes from historyList.newInstance. Nothing is loaded or counted
 * here. The page listener stores the selected position in a static index, which the media-next key
 * uses to step the pager forward.
 */
package activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.allebex.txbtv.R;
import com.allebex.txbtv.mode.Video;

import java.util.ArrayList;

import list.historyList;

public class historyActivity extends FragmentActivity {

	private float m_pageHeight;
	private float m_pageWidth;
	public static final int LOAD_CHANNEL_DATA_SUCCESS = 0;
	public static final int LOAD_CHANNEL_DATA_FAILURE = 1;
	public static final int LOAD_CHANNEL_DATA_EXCEPTION = 2;
	
	private int m_totalNum = 0;
	/**
	 * Fixed at 1, so the pager holds exactly one page and getCount never changes.
	 */
	private int m_totalPageNum = 1;
	
	Dialog dialog;
	
	/**
	 * Static, so the value is shared by every instance of this activity and outlives one instance
	 * within the process.
	 */
	private static int m_pageIndex;
	private ViewPager vPager;
	private static View.OnKeyListener m_KeyListener;
	
	private EditText m_searchText;
	private ImageButton m_searchButton;
	
	private int m_type;
	private int m_vid = 0;
	ArrayList<Video> m_videoInfos;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		initUi();
	}
	

	@SuppressWarnings("deprecation")
	private void initUi() {
		vPager = (ViewPager)findViewById(R.id.viewPageHistory);
		vPager.setFocusable(true);
		vPager.setCurrentItem(0);
			
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				m_pageIndex = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
 		// Installed at once with no data request, since the page count is already known.
 		initAdapte();
	}
	
	
	private void initAdapte() {
		vPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			// Moves on from the index recorded by onPageSelected, then lets the base class handle
			// the key as well.
			vPager.setCurrentItem(m_pageIndex+1);
			break;
		}
		return super.onKeyDown(keyCode,event);	
	}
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
            if(index < m_totalPageNum) {
            	// With a count of 1, only index 0 reaches here. historyList receives the page
            	// index and this activity.
            	fragment = historyList.newInstance(index,historyActivity.this);
            }
            return fragment;
		}

		
	}
}
