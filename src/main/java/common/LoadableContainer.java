/*
 * A FrameLayout that switches among loading, empty, content and network-error states. XML
 * attributes name the empty, content and error children, and these are resolved once inflation
 * finishes. Loading and the network-error tip are AlertDialogs rather than children. Each show
 * method hides the other children and dismisses the dialogs that do not belong to its state.
 */
package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.allebex.txbtv.R;

/* 可在加载、空、内容、网络错误状态之间切换的容器 */
public class LoadableContainer extends FrameLayout {
    private int mEmptyId;
    private int mContentId;
    private int mNetworkErrId;
    private View mEmpty;
    private View mContent;
    private View mNetworkErr;
    private AlertDialog mLoading;
    private AlertDialog mNetworkErrTip;
		//不显示框的时间 
		private static final int DelayTime = 2000;

	private Handler mHandler = new Handler();
   /**
    * Posted by showNetworErrDialog to hide the tip after DelayTime (2000 ms); it is removed on
    * detach.
    */
   Runnable dismissDialog = new Runnable() {
	   @Override
	   public void run() {
		   mNetworkErrTip.dismiss();
	   }
	};
    
    public LoadableContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        init(context);
    }

    public LoadableContainer(Context context) {
        super(context);

        init(context);
    }

    public LoadableContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Resource ids default to 0 when an attribute is absent; the matching view may then be
        // null, which the show methods check for.
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.Loadable, defStyle, 0);

        mEmptyId = a.getResourceId(R.styleable.Loadable_empty, 0);
        mContentId = a.getResourceId(R.styleable.Loadable_content, 0);
        mNetworkErrId = a.getResourceId(R.styleable.Loadable_network_err, 0);

        a.recycle();

        init(context);
    }

    private void init(Context mContext) {
        mLoading = new AlertDialog.Builder(mContext).create();
        mNetworkErrTip = new AlertDialog.Builder(mContext).create();
    }

    @Override
    protected void onFinishInflate() {
        // Lookups wait until inflation ends, because the children do not exist while the
        // constructor runs.
        mEmpty = findViewById(mEmptyId);
        mContent = findViewById(mContentId);
        mNetworkErr = findViewById(mNetworkErrId);
    }

    public void showLoading() {
    	mNetworkErrTip.dismiss();
        if(mEmpty != null) mEmpty.setVisibility(View.GONE);
        if(mContent != null) mContent.setVisibility(View.GONE);
        if(mNetworkErr != null) mNetworkErr.setVisibility(View.GONE);
        mLoading.show();
        // The custom layout is set after show(), because the AlertDialog installs its own layout
        // when it is first shown and would replace one set earlier.
        mLoading.getWindow().setContentView(R.layout.vw_loading_dialog);
    }

    public void showEmpty() {
        mLoading.dismiss();
        mNetworkErrTip.dismiss();
        if(mContent != null) mContent.setVisibility(View.GONE);
        if(mNetworkErr != null) mNetworkErr.setVisibility(View.GONE);
        if(mEmpty != null) mEmpty.setVisibility(View.VISIBLE);

    }

    public void showContent() {
        mLoading.dismiss();
        mNetworkErrTip.dismiss();
        if(mEmpty != null) mEmpty.setVisibility(View.GONE);
        if(mNetworkErr != null) mNetworkErr.setVisibility(View.GONE);
        if(mContent != null) mContent.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides every child and shows the tip, which closes itself 2000 ms later via mHandler.
     */
    public void showNetworErrDialog() {
        mLoading.dismiss();
        if(mEmpty != null) mEmpty.setVisibility(View.GONE);
        if(mContent != null) mContent.setVisibility(View.GONE);
        if(mNetworkErr != null) mNetworkErr.setVisibility(View.GONE);
        mNetworkErrTip.show();
        mNetworkErrTip.getWindow().setContentView(R.layout.vw_no_network_dialog);  
        //隐藏无网络提示框
        mHandler.postDelayed(dismissDialog,DelayTime);
    }
    /**
     * Shows the in-layout error view instead of the timed dialog, dismissing both dialogs first.
     */
    public void showNetworErrContent() {

        mLoading.dismiss();
        mNetworkErrTip.dismiss();
        if(mEmpty != null) mEmpty.setVisibility(View.GONE);
        if(mNetworkErr != null) mNetworkErr.setVisibility(View.VISIBLE);
        if(mContent != null) mContent.setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending timed dismiss and closes both dialogs, so neither outlives the
        // detached view.
        mHandler.removeCallbacks(dismissDialog);
        mLoading.dismiss();
        mNetworkErrTip.dismiss();
    }
}
