/*
 * A ViewPager subclass with a scroll flag initially false; the constructor only forwards context
 * and attributes.
 */
package common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class noScrollViewPage extends ViewPager{

	private boolean m_scrollEnabled=false;
	
	public noScrollViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
