/*
 * Backs a vendor list with a ResultVendorList. The constructor or setDistrictList installs the
 * result, addDistrictList appends later pages and records the next page number, and getView fills
 * one R.layout.list_district_item row per vendor. The adapter keeps a reference to the result
 * rather than a copy, so updateCheckinStatus, addDistrictList and clear change mResult.mVendorList
 * in place, and the caller that built the result sees the same changes. Each getView call sets
 * both the shown and the hidden state of the row's views, because a recycled row still carries the
 * previous vendor's state.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultVendorList;
import com.ixlevel.zhaoyoudian.control.Vendor;
import com.ixlevel.zhaoyoudian.ui.AbstractLBSActivity;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

public class DistrictListAdapter2 extends BaseAdapter {
	private static final MyLogger logger = MyLogger.getLogger("DistrictListAdapter2");
	ResultVendorList mResult = null;
	AbstractLBSActivity mContext = null;
	private LayoutInflater mInflater = null;

	public DistrictListAdapter2(AbstractLBSActivity c, ResultVendorList result) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mResult = result;
	}

	/**
	 * Returns the mExtendRadius of the current result, or 0 when no result has been set.
	 */
	public int extendRadius() {
		return (mResult != null) ? mResult.mExtendRadius : 0;
	}

	/**
	 * Returns the next page number to request, or -1 when no result has been set.
	 */
	public int nextPage() {
		return (mResult != null) ? mResult.mNextPn : -1;
	}

	/**
	 * Scans the loaded vendors in order and returns the first whose mID matches, or null when none
	 * match or no list is loaded.
	 */
	public Vendor findVendorByID(int id) {
		if (mResult != null && mResult.mVendorList != null) {
			for (int i = 0; i < mResult.mVendorList.size(); ++i) {
				Vendor v = mResult.mVendorList.get(i);
				if (v.mID == id) {
					return v;
				}
			}
		}

		return null;
	}

	/**
	 * Copies only mCheckIn.mEffective from v onto every stored vendor with the same mID,
	 * refreshing the list once per match; v's other fields are ignored. mVendorList must be
	 * non-null whenever mResult is set.
	 */
	public void updateCheckinStatus(Vendor v) {
		if (mResult != null) {
			for (int i = 0; i < mResult.mVendorList.size(); ++i) {
				if (v.mID == mResult.mVendorList.get(i).mID) {
					Vendor vv = mResult.mVendorList.get(i);
					logger.v("updateCheckinStatus vendorid = " + vv.mID + "  new checkintype = " + vv.mCheckIn.mEffective);
					vv.mCheckIn.mEffective = v.mCheckIn.mEffective;
					notifyDataSetChanged();
				}
			}
		}

	}

	public void setDistrictList(ResultVendorList result) {
		mResult = result;
	}

	/**
	 * Appends a later page to the current list, so mResult must already be set. While addedspace
	 * is false, result.mVendorList must hold at least one vendor, because get(0) is read before
	 * the loop. When that first vendor has mID HEZUO_SHANGCHANG, one placeholder Vendor with mID
	 * HEZUO_SHANGJIA is added ahead of the page, and addedspace stops it from being added again
	 * for this result.
	 */
	public void addDistrictList(ResultVendorList result) {
		//add blank;
		if(!mResult.addedspace&&result.mVendorList.get(0).mID==Constants.HEZUO_SHANGCHANG){
			Vendor v = new Vendor();
			v.mID = Constants.HEZUO_SHANGJIA;
			mResult.mVendorList.add(v);
			mResult.addedspace=true;
		}
		
		for (int i = 0; i < result.mVendorList.size(); ++i) {
			mResult.mVendorList.add(result.mVendorList.get(i));
		}
		// Only the next page number is taken from the new result; mExtendRadius keeps the value
		// from the first result.
		mResult.mNextPn = result.mNextPn;
		notifyDataSetChanged();
	}

	/**
	 * Empties the shared list in place, leaving mResult and its mNextPn as they are.
	 */
	public void clear() {
		if (mResult != null) {
			mResult.mVendorList.clear();
		}
	}

	@Override
	public int getCount() {
		return (mResult != null) ? mResult.mVendorList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mResult != null) ? mResult.mVendorList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the vendor's mID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Vendor vendor = mResult.mVendorList.get(position);
		// A recycled view that is an ImageView or a LinearLayout is discarded and a fresh row is
		// inflated; any other recycled view is filled in place.
		if (convertView == null||convertView instanceof ImageView||convertView instanceof LinearLayout) {
			convertView = mInflater.inflate(R.layout.list_district_item, null);
		}
		ImageView scan=(ImageView)convertView.findViewById(R.id.district_treasure);
		ImageView tuijian=(ImageView)convertView.findViewById(R.id.district_tuijian);
		ImageView coupon=(ImageView)convertView.findViewById(R.id.district_coupon);
		ImageView card=(ImageView)convertView.findViewById(R.id.district_card);
		ImageView promotion=(ImageView)convertView.findViewById(R.id.district_promotion);
		// Coupon, card and promotion badges switch between VISIBLE and INVISIBLE rather than GONE,
		// so they keep their space in the row either way.
		if(vendor.mCoupon!=null){
			coupon.setVisibility(View.VISIBLE);
		}else
			coupon.setVisibility(View.INVISIBLE);
		if(vendor.mCard!=null){
			card.setVisibility(View.VISIBLE);
		}else
			card.setVisibility(View.INVISIBLE);
		TextView districdiscount=(TextView)convertView.findViewById(R.id.district_discount);
		// Null text clears whatever a recycled row last showed.
		if(vendor.mDiscount!=null){
			districdiscount.setText(vendor.mDiscount);
		}else
			districdiscount.setText(null);
		TextView districtcategory=(TextView)convertView.findViewById(R.id.district_category);
		if(vendor.mCategory!=null){
			districtcategory.setText(vendor.mCategory);
		}else
			districtcategory.setText(null);
	
		if(vendor.mPromotion!=null){
			promotion.setVisibility(View.VISIBLE);
		}else
			promotion.setVisibility(View.INVISIBLE);
		
		ImageView checkprop = (ImageView) convertView.findViewById(R.id.checkinimage);
		TextView checkbuck = (TextView) convertView.findViewById(R.id.checkintext);

		// When mEffective is 0, the checked-in image is shown whatever the type. Otherwise the
		// type picks a prop image, a bucks count, or a star for any other type, and an invalid
		// vendor gets the un- variant of the prop or star image.
		if (vendor.mCheckIn.mEffective == 0) {
			checkprop.setVisibility(View.VISIBLE);
			checkbuck.setVisibility(View.GONE);
			checkprop.setImageResource(R.drawable.checkined);

		} else if (vendor.mCheckIn.mType == Constants.CHECKIN_TYPE_PROP) {
			checkprop.setVisibility(View.VISIBLE);
			checkbuck.setVisibility(View.GONE);
			checkprop.setImageResource(R.drawable.prop);
			if (vendor.mValid == Vendor.INVALID) {
				checkprop.setImageResource(R.drawable.unprop);
			}
		} else if (vendor.mCheckIn.mType == Constants.CHECKIN_TYPE_BUCKS) {
			checkprop.setVisibility(View.GONE);
			checkbuck.setVisibility(View.VISIBLE);
			checkbuck.setText(String.valueOf(vendor.mCheckIn.mBucks));

		} else {
			checkprop.setImageResource(R.drawable.star);
			checkprop.setVisibility(View.VISIBLE);
			checkbuck.setVisibility(View.GONE);
			if (vendor.mValid == Vendor.INVALID) {
				checkprop.setImageResource(R.drawable.unstar);
			}
		}

		ImageView walkin = (ImageView) convertView.findViewById(R.id.walkin);
		TextView walkinbucks = (TextView) convertView.findViewById(R.id.walkinbucks);
		// The bucks text is always set, but it is shown, in orange, only when mWalkIn.mType is 1.
		walkinbucks.setText(String.valueOf(vendor.mWalkIn.mBucks));
		if (vendor.mWalkIn.mType == 1) {
			walkin.setBackgroundResource(R.drawable.walkin_h);
			walkinbucks.setVisibility(View.VISIBLE);
			walkinbucks.setTextColor(Color.rgb(255, 102, 0));

		} else {
			walkin.setBackgroundResource(R.drawable.walkin);
			walkinbucks.setVisibility(View.GONE);
		}

		// This runs after the walk-in block on purpose: for a vendor with mValid == 0 it overrides
		// the walk-in display and also swaps the check-in area background, which a valid vendor's
		// row clears again.
		if (vendor.mValid == Vendor.INVALID) {
			walkin.setBackgroundResource(R.drawable.walkin);
			walkinbucks.setVisibility(View.GONE);
			convertView.findViewById(R.id.checkinarea).setBackgroundResource(R.drawable.uncheckin);
		} else {
			convertView.findViewById(R.id.checkinarea).setBackgroundResource(0);
		}

		TextView districtname = (TextView) convertView.findViewById(R.id.district_name);
		districtname.setText(vendor.mName);

		TextView districtposition = (TextView) convertView.findViewById(R.id.district_position);
		// Util.getDistance may return null, in which case the position text is cleared.
		String dis = Util.getDistance(vendor.mPosition);
		if (dis != null) {
			districtposition.setText(dis);
		} else {
			districtposition.setText(null);
		}
		ImageView pers[] = new ImageView[5];
		pers[0] = (ImageView) convertView.findViewById(R.id.per1);
		pers[1] = (ImageView) convertView.findViewById(R.id.per2);
		pers[2] = (ImageView) convertView.findViewById(R.id.per3);
		pers[3] = (ImageView) convertView.findViewById(R.id.per4);
		pers[4] = (ImageView) convertView.findViewById(R.id.per5);
		// A vendor with a recommendation or a treasure shows those badges and hides all five grade
		// icons. Otherwise both badges are hidden and the grade icons are drawn.
		if (vendor.mRecommendation != null || vendor.mTreasure != null) {
			for (int i = 0; i < 5; ++i) {
				pers[i].setVisibility(View.GONE);
			}

			if (vendor.mRecommendation != null) {
				tuijian.setVisibility(View.VISIBLE);
			} else {
				tuijian.setVisibility(View.GONE);
			}
			if (vendor.mTreasure != null) {
				scan.setVisibility(View.VISIBLE);
			} else {
				scan.setVisibility(View.GONE);
			}
		} else {
			tuijian.setVisibility(View.GONE);
			scan.setVisibility(View.GONE);

			// Grade is scaled by ten and truncated. For example, 2.5 gives 25, so posfull is 2 and
			// remainder is 5: icons 0 and 1 are full, icon 2 is half, and icons 3 and 4 are empty. A
			// grade of 5 or more shows five full icons.
			int grade = (int) (vendor.mGrade * 10.0f);
			int posfull = grade / 10;
			int remainder = grade % 10;
			for (int i = 0; i < 5; ++i) {
				if (i < posfull) {
					pers[i].setBackgroundResource(R.drawable.per1);
					pers[i].setVisibility(View.VISIBLE);
				} else if (i == posfull && remainder != 0) {
					pers[i].setBackgroundResource(R.drawable.permidle);
					pers[i].setVisibility(View.VISIBLE);
				} else {
					pers[i].setBackgroundResource(R.drawable.per0);
					pers[i].setVisibility(View.VISIBLE);
				}
			}
		}
		// Stores the vendor on the row view, so code that holds only the view can read which
		// vendor it shows.
		convertView.setTag(vendor);
		return convertView;
	}

}
