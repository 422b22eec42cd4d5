/*
 * Base controller for one tab: the constructor stores the hosting activity and the ViewAnimator
 * holding the tab's pages, caches the inflater, resources, window manager and screen size for
 * subclasses, and registers the instance as a listener on the NetWorkManager from getInstance.
 * Pages are switched by the animator's displayed-child index, and onButtonBack steps back one
 * page, reporting whether it used the key. Network replies reach onGetResult, which subclasses
 * override.
 */
package com.ixlevel.zhaoyoudian.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewAnimator;

import com.ixlevel.zhaoyoudian.network.NetWorkListener;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.ui.AbstractLBSActivity;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public abstract class TabViewManager implements NetWorkListener {

    private static final MyLogger logger = MyLogger
            .getLogger("TabViewManager");

    protected CouponMainActivity mContext = null;
    public ViewAnimator mParent = null;
    protected int mCurrentViewIndex = 0;// 当前页面索引
    
    protected Resources mResources = null;
    protected WindowManager mWindowManager = null;
    protected WindowManager.LayoutParams mWindowParams = null;
    protected NetWorkManager mNetWorker = null;
    
    protected int mDisWidth = 0;
    protected int mDisHeigth = 0;
    protected LayoutInflater mInflater;

    /**
     * Leaves every field null or zero, so mParent and the other fields must be set before any
     * method here is used.
     */
    public TabViewManager() {
        super();
    }

    public TabViewManager(CouponMainActivity context, ViewAnimator parent) {
        super();

        mContext = context;
        mParent = parent;

        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mNetWorker = NetWorkManager.getInstance(mContext);
        // From here on, each constructed subclass instance receives network results through
        // onGetResult.
        mNetWorker.addListener(this);
        
        // Screen size is read once, so mDisWidth and mDisHeigth keep the values seen at
        // construction.
        Display display = mWindowManager.getDefaultDisplay();
        mDisWidth = display.getWidth();
        mDisHeigth = display.getHeight();
    }
    
    public ViewAnimator getParent(){
        return mParent;
    }

    /**
     * 重写该方法处理返回键
     */
    public boolean onButtonBack() {
        boolean bHandle = false;

        // Re-reads the animator instead of trusting mCurrentViewIndex, because other code can
        // switch pages directly; e.g. child 2 shows child 1 and returns true, while child 0
        // returns false so the caller can handle the key.
        mCurrentViewIndex = mParent.getDisplayedChild();
        if (mCurrentViewIndex > 0) {
            mCurrentViewIndex--;
            mParent.setDisplayedChild(mCurrentViewIndex);
            bHandle = true;
        }

        return bHandle;
    }
    
    public void setPopViewListener(final View popview)
    {
        popview.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                boolean bDo = false;

                logger.v("onKey = " + keyCode );
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                    {
                        // Removes the popup through the cached WindowManager, so popview must have
                        // been added to the window through that manager.
                        mWindowManager.removeView(popview);
                    }
                    break;

                    default:
                        break;
                }

                return bDo;
            }
        });
    }
    
    public void showMsg(String msg,AbstractLBSActivity.MsgEndListener msglisten){
        mContext.showMsg(msg, msglisten);
    }

	/**
	 * Default handler reports the result as not handled.
	 */
	@Override
	public boolean onGetResult(int action, byte[] data) {
		return false;
	}
}
