/*
 * Shows the details of one item passed under PROP, which is either a ResultTaskList.Prop or a
 * ResultBonusList.Bonus. For a Prop, its active flag picks the active or unactive photo and
 * big-photo URL, and picks whether the "have" or the "find" button is shown. A Bonus uses its own
 * photo and relabels the "have" button as close. The small bitmap is shown at once, and
 * startLoadSinglePicture then loads the big picture into the same ImageView. Leaving the screen
 * drops the references to the item and its photos.
 */
package com.ixlevel.zhaoyoudian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.util.MyLogger;

public class ActivityPropBonus extends AbstractLBSActivity implements View.OnClickListener {
    private static final MyLogger logger = MyLogger.getLogger("ActivityPropBonus");

    public static final String PROP = "prop_or_bonus";

    private ResultTaskList.Prop mProp = null;
    private ResultBonusList.Bonus mBonus = null;

    private TextView mButtonFindProp = null;
    private TextView mButtonHaveProp = null;
    private TextView mButtonUseBonus = null;

    protected View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            releasePropBonus();
            finish();
        }
    };

    /**
     * Only the references are cleared; the bitmaps themselves are not recycled. The photo field is
     * nulled only when it is set and not already recycled, and then the item reference itself is
     * dropped.
     */
    private void releasePropBonus() {
    	if (mProp != null && mProp.mPhoto != null && !mProp.mPhoto.isRecycled()) {
    		logger.v("release prop");
			mProp.mPhoto = null;
		}
    	mProp = null;
    	if (mBonus != null && mBonus.mPhoto != null && !mBonus.mPhoto.isRecycled()) {
			mBonus.mPhoto = null;
		}
    	mBonus = null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is consumed; other keys go to the superclass.
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	releasePropBonus();
            finish();
            handled = true;
            break;

        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        setContentView(R.layout.activity_propbonus);

        findViewById(R.id.probob).setOnClickListener(mBackListener);

        TextView title = (TextView) findViewById(R.id.title);
        ImageView pic = (ImageView) findViewById(R.id.photo);
        TextView des = (TextView) findViewById(R.id.des);
        TextView porb = (TextView) findViewById(R.id.porb);

        mButtonFindProp = (TextView) findViewById(R.id.findprop);
        mButtonFindProp.setOnClickListener(this);
        mButtonHaveProp = (TextView) findViewById(R.id.prophave);
        // The "have" button shares the back listener, so tapping it releases the item and closes
        // the screen.
        mButtonHaveProp.setOnClickListener(mBackListener);
        mButtonUseBonus = (TextView) findViewById(R.id.operate);
        mButtonUseBonus.setOnClickListener(this);

        Parcelable p = null;
        // If unparcelling runs out of memory, p stays null and neither branch below runs, leaving
        // the layout without item content.
        try {
            p = i.getParcelableExtra(PROP);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        // The branch is chosen by the runtime type of the extra; any other type leaves the views
        // unset.
        if (p != null && p instanceof ResultTaskList.Prop) {
            porb.setText(R.string.propdetail);
            mProp = (ResultTaskList.Prop) p;
            title.setText(mProp.mName);
            des.setText(mProp.mDescription);
            // An active prop shows its photo and the "have" button. An inactive one shows its
            // unactive photo and the "find" button.
            if (mProp.mFlagActive == ResultTaskList.Prop.ACTIVE) {
                if (mProp.mPhoto != null && !mProp.mPhoto.isRecycled()) {
                    try {
                        // A failed draw of the small bitmap is skipped; the big picture still
                        // loads below.
                        pic.setImageBitmap(mProp.mPhoto);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                startLoadSinglePicture(pic, mProp.mBigPhotoUrl, false, true);
                mButtonHaveProp.setVisibility(View.VISIBLE);
                mButtonFindProp.setVisibility(View.GONE);
            } else {
                if (mProp.mUnActivePhoto != null
                        && !mProp.mUnActivePhoto.isRecycled()) {
                    try {
                        pic.setImageBitmap(mProp.mUnActivePhoto);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                startLoadSinglePicture(pic, mProp.mUnActiveBigPhotoUrl, false, true);
                mButtonHaveProp.setVisibility(View.GONE);
                mButtonFindProp.setVisibility(View.VISIBLE);
            }
        } else if (p != null && p instanceof ResultBonusList.Bonus) {
            porb.setText(R.string.bonus);
            mBonus = (ResultBonusList.Bonus) p;
            title.setText(mBonus.mName);
            des.setText(mBonus.mDescription);
            if (mBonus.mPhoto != null && !mBonus.mPhoto.isRecycled()) {
                pic.setImageBitmap(mBonus.mPhoto);
            }
            startLoadSinglePicture(pic, mBonus.mBigPhotoUrl, false, true);
            mButtonFindProp.setVisibility(View.GONE);
            // For a bonus, the "have" button keeps its layout visibility and is only relabelled.
            mButtonHaveProp.setText(R.string.close);
        }
    }

    @Override
    protected void onSubGetResult(int action, byte[] bs) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.findprop:
            // The find button is made visible only in the inactive-prop branch, which is the one
            // that sets mProp.
            Intent i = new Intent(this, ActivityVendorList.class);
            i.putExtra("listtype", ActivityVendorList.TYPE_PROPTYPE);
            i.putExtra("prop_id", mProp.mID);
            startActivity(i);
            break;

        default:
            break;
        }
    }

}
