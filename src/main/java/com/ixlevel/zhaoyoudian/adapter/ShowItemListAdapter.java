/*
 * Feeds item cells (gifts, medals, bonuses, rewards, treasures) to an Android AdapterView, picking
 * the cell builder from the type fixed at construction. For the gift, medal and bonus types the
 * list is padded with placeholder entries drawn as a collect-more image, and add() keeps that
 * padding in step as real items arrive. startLoad() fetches pictures in a background
 * DownLoadPhotoTask whose listeners store bitmaps on the items and call notifyDataSetChanged;
 * getView itself fetches nothing and draws only the bitmap already stored on each item. Gift and
 * reward downloads are deduplicated by URL through a soft-reference map that downloadSingleImage
 * also reads. release() and releaseMemory() recycle the bitmaps and stop the task, and only
 * release() empties the list.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultShowItem;
import com.ixlevel.zhaoyoudian.control.ResultTreasureList;
import com.ixlevel.zhaoyoudian.network.DownLoadPhotoTask;
import com.ixlevel.zhaoyoudian.network.LoadBitmapTask;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.network.Photo;
import com.ixlevel.zhaoyoudian.util.MyLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowItemListAdapter extends BaseAdapter {
    private final static MyLogger logger = MyLogger.getLogger("ShowItemListAdapter");
    
    private LayoutInflater mInflater;
    Context mContext;
    /**
     * View kind chosen at construction; getView, addInvalidItems, add and downloadImage all branch
     * on it, and values outside the TYPE_ constants get no padding.
     */
    private int mType = -1;
    /**
     * Real items first, then any padding entries; getView and pictureListener index into it by
     * position.
     */
    public ArrayList<ResultShowItem> mShowItems = new ArrayList<ResultShowItem>();
   

    public final static int TYPE_MYGIFT = 1;
    public final static int TYPE_MYBONUS = 0;
    public final static int TYPE_MYMEDAL = 2;
    public final static int TYPE_ALLMEDAL = 6;
    public final static int TYPE_REWARD = 3;
    /**
     * Minimum sizes the padded list reaches for the bonus/medal and gift types.
     */
    public final static int MIN_BONUS_ITEM = 9;
    public final static int MIN_GIFT_ITEM = 6;
 
    /**
     * Wrap-content params reused for gift, reward and small-treasure cells and for bonus
     * placeholders.
     */
    private AbsListView.LayoutParams mLayout = null;

    private NetWorkManager mNetWorker =null;
    private DownLoadPhotoTask mDownloadPhotoTask = null;
 
    private ImageGetter mImageGetter = null;
    public final static int TYPE_TREASURE_ALL = 4;
    public final static int TYPE_TREASURE_SMALL = 5;
    
    /**
     * Number of real items at the head of mShowItems, which is also the index of the first
     * placeholder and the place where add inserts.
     */
    private int mActualCount = 0;
    
    /**
     * Picture cache for the gift and reward types, keyed by URL, whose values are filled with soft
     * references by updateGiftPicture.
     */
    private HashMap<String, SoftReference<Bitmap>> mShowItemPhotos = new HashMap<String, SoftReference<Bitmap>>();
    public ShowItemListAdapter(Context c, int type,ArrayList<ResultShowItem> ars ) {
        mContext = c;
        mInflater = LayoutInflater.from(c);
        mType = type;
        mNetWorker = NetWorkManager.getInstance(mContext);
        initLayout();
        // Keeps the caller's list object rather than a copy, so the padding added next and the
        // clear in release also change the caller's list.
        mShowItems = ars;
        // Must run after mShowItems is set, since it counts and appends to that list.
        addInvalidItems();
        mImageGetter = ImageGetter.getInstance( mContext );
    }
    
    /**
     * Linear search returning the first entry with the id, padding included; null when the list is
     * null or nothing matches.
     */
    public ResultShowItem getItemById(int id) {
        if (mShowItems != null) {
            for (int i = 0; i < mShowItems.size(); i++) {
                if (id == mShowItems.get(i).mID) {
                    return mShowItems.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Counts every current entry as real, then appends default-constructed entries: gift lists are
     * filled up to 6 and medal or bonus lists up to 9, and a list already at or above that size
     * still gets one trailing entry. Example: 4 gifts get 2 more for size 6, while 7 gifts get 1
     * for size 8. Other types get nothing. Calling it on an already padded list would count the
     * padding as real and pad again.
     */
    public void addInvalidItems() {
        if (mShowItems != null) {
            mActualCount = mShowItems.size();
            int i;
            if (TYPE_MYGIFT == mType) {
                int mincount = MIN_GIFT_ITEM;
                if (mActualCount < mincount) {
                    for (i = 0; i < mincount - mActualCount; i++) {
                        ResultShowItem r = new ResultShowItem();
                        mShowItems.add(r);
                    }
                } else {
                    ResultShowItem r = new ResultShowItem();
                    mShowItems.add(r);
                }

            } else if (TYPE_MYMEDAL == mType || mType == TYPE_MYBONUS) {
                int mincount = MIN_BONUS_ITEM;
                if (mActualCount < mincount) {
                    for (i = 0; i < mincount - mActualCount; i++) {
                        ResultShowItem r = new ResultShowItem();
                        mShowItems.add(r);
                    }
                } else {
                    ResultShowItem r = new ResultShowItem();
                    mShowItems.add(r);
                }
            }
        }
    }
    
    /**
     * Starts the background picture download; cells show pictures only after listener callbacks
     * have stored them on the items.
     */
    public void startLoad() {
        downloadImage();
    }

    private void initLayout() {
        mLayout = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
    }

    
    
    /**
     * Inserts g right after the real items while keeping the padding shape built by
     * addInvalidItems. Below mincount-1 real items the list stays at mincount by dropping one
     * placeholder; at exactly mincount-1 it grows past the minimum and keeps one trailing
     * placeholder; beyond that g goes ahead of the trailing one. For other types mincount is 0 and
     * g is just inserted at mActualCount.
     */
    public void add(ResultShowItem g) {
        int mincount = 0;
        if (TYPE_MYGIFT == mType) {
            mincount = MIN_GIFT_ITEM;
        } else if (TYPE_MYMEDAL == mType || mType == TYPE_MYBONUS) {
            mincount = MIN_BONUS_ITEM;
        }

        // Example, gift type with 4 real items: [R R R R P P] becomes [R R R R g P P] after the
        // insert, and removing index 5 drops a placeholder, leaving size 6 with 5 real items.
        if (mActualCount < mincount - 1) {
            mShowItems.add(mActualCount, g);
            mShowItems.remove(mincount - 1);

            mActualCount++;
        } else if (mActualCount == mincount - 1) {
            // Example, gift type with 5 real items: [R R R R R P] loses its placeholder at index
            // 5, gains g there, then gets a fresh placeholder appended, giving size 7 with 6 real
            // items.
            mShowItems.remove(mincount - 1);
            mShowItems.add(mActualCount, g);

            ResultShowItem r = new ResultShowItem();
            mShowItems.add(r);
            mActualCount++;
        } else {
            mShowItems.add(mActualCount, g);
            mActualCount++;
        }

        notifyDataSetChanged();

    }

    /**
     * Recycles every item bitmap, empties the list and stops the shared download task, then
     * refreshes so the view shows no cells; mShowItemPhotos keeps its entries.
     */
    public void release() {
    	if(mShowItems != null && mShowItems.size()>0) {
    		for(int i=0; i<mShowItems.size(); i++) {
    			ResultShowItem rs = mShowItems.get(i);
    			if(rs != null && rs.mPhoto != null) {
    				if(!rs.mPhoto.isRecycled()) {
    					rs.mPhoto.recycle();
    				}
    				rs.mPhoto = null;
    			}
    		}
    		mShowItems.clear();
    	}
    	// Only the task started by downloadImage is stopped; tasks from downloadSingleImage are
    	// not tracked here.
    	if(mDownloadPhotoTask != null && mDownloadPhotoTask.isRunning()) {
    		mDownloadPhotoTask.stop();
    	}
    	mDownloadPhotoTask = null;
    	notifyDataSetChanged();
    }

    /**
     * Unlike release, keeps the entries and their text and drops only the pictures, without a
     * notifyDataSetChanged; a later startLoad fetches the pictures again.
     */
    public void releaseMemory() {

        if (mShowItems != null && mShowItems.size() > 0) {
            for (int i = 0; i < mShowItems.size(); i++) {
                ResultShowItem rs = mShowItems.get(i);
                if (rs != null && rs.mPhoto != null) {
                	if(!rs.mPhoto.isRecycled()) {
                		rs.mPhoto.recycle();
                		logger.v("release memory url = "+rs.mPhotoUrl);
                	}
                	rs.mPhoto = null;
                }
            }
        }

        if (mDownloadPhotoTask != null && mDownloadPhotoTask.isRunning()) {
            mDownloadPhotoTask.stop();
        }
        mDownloadPhotoTask = null;
       System.gc();
    }

    @Override
    public int getCount() {
        return mShowItems != null ? mShowItems.size() : -1;
    }

    @Override
    public Object getItem(int position) {
        return mShowItems != null ? mShowItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so these ids do not match the mID that getItemById searches
        // for.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Picks the cell builder by mType; TYPE_ALLMEDAL shares the medal cell.
        ResultShowItem g = mShowItems.get(position);
        if (TYPE_MYGIFT == mType) {
            convertView = getMyGiftView(position, convertView, parent, g);
        } else if (TYPE_MYMEDAL == mType || TYPE_ALLMEDAL == mType  ) {
            convertView = getMyMedalView(position, convertView, parent, g);
        } else if (mType == TYPE_MYBONUS  ) {
            convertView = getMyBonusView(position, convertView, parent, g);
        } else if (TYPE_REWARD == mType) {
            convertView = getRewardView(position, convertView, parent, g);
        } else if (mType == TYPE_TREASURE_SMALL) {
            convertView = getSmallTreasureView(position, convertView, parent, g);
        } else if (mType == TYPE_TREASURE_ALL) {
            convertView = getTreasureALLView(position, convertView, parent, g);
        }
        else {
            System.gc();
        }
        return convertView;
    }

    /**
     * One 80x80 pixel params object shared by every medal cell.
     */
    AbsListView.LayoutParams mMedalLayout = new AbsListView.LayoutParams(80,80);
    
    public View getMyMedalView(int position, View convertView, ViewGroup parent,
            ResultShowItem g) {
        if (convertView == null) {
            convertView = new ImageView(mContext);
        }
        convertView.setLayoutParams( mMedalLayout);
        ImageView i = (ImageView) convertView;
        // Cleared first because a recycled ImageView would otherwise keep the previous item's
        // picture.
        i.setImageBitmap(null);
        if (g.mID == ResultShowItem.INVALID) {
            i.setImageDrawable(null);
            i.setImageResource(R.drawable.collectmore);
            i.setTag(g);
        } else {
            convertView.setTag(g);
            i.setTag(g);
            i.setImageBitmap(null);
            // A bitmap recycled by release or releaseMemory can't be drawn, so only a live one is
            // set; otherwise the cell stays empty until a download callback refreshes it.
            if (g.mPhoto != null && !g.mPhoto.isRecycled()) {
                i.setImageBitmap(g.mPhoto);
            }
        }

        return convertView;
    }
    
    /**
     * Fixed 40x40 pixel size for real bonus cells; placeholders use the wrap-content mLayout
     * instead.
     */
    AbsListView.LayoutParams mBonusLayout = new AbsListView.LayoutParams(40,40);
    public View getMyBonusView(int position, View convertView, ViewGroup parent,
            ResultShowItem g) {
        if (convertView == null) {
            convertView = new ImageView(mContext);
        }
        ImageView i = (ImageView) convertView;
        i.setImageBitmap(null);
        if (g.mID == ResultShowItem.INVALID) {
            // Params are set on every call because a recycled view may come from the other kind of
            // bonus cell.
            convertView.setLayoutParams(mLayout);
            i.setImageDrawable(null);
            i.setImageResource(R.drawable.collectmore);
            i.setTag(g);
        } else {
            convertView.setTag(g);
            i.setTag(g);
            convertView.setLayoutParams(mBonusLayout);
            if (g.mPhoto != null && !g.mPhoto.isRecycled()) {
                i.setImageBitmap(g.mPhoto);
            }
        }

        return convertView;
    }
    
    private void loadPhoto(final ImageView i, String url) {
        ImageGetter.LoadedCallback r = new ImageGetter.LoadedCallback() {
            @Override
            public void run(Bitmap b) {
                if (b == null) {
                    logger.v("get view call back bitmap = null ");
                } else {
                    logger.v("get view call back bitmap != null ");
                    i.setImageBitmap(b);
                }
            }
        };

        ImageGetter.WorkItem wi = new ImageGetter.WorkItem(url, r);
        mImageGetter.addWorkItem(wi);
    }
    public View getMyGiftView(int position, View convertView, ViewGroup parent,
            ResultShowItem g) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_item_gift, null);
        }

        ImageView i = (ImageView) convertView.findViewById(R.id.picture);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView time = (TextView) convertView.findViewById(R.id.gettime);
        convertView.setLayoutParams(mLayout);
        i.setImageDrawable(null);
        if (g.mID == ResultShowItem.INVALID) {
            // Placeholder cells drop the gift background and any text a recycled view still
            // carries.
            convertView.setBackgroundDrawable(null);
            i.setImageDrawable(null);
            i.setImageResource(R.drawable.collectmore);
            title.setText("");
            time.setText("");
            convertView.setTag(g);
        } else {
            convertView.setBackgroundResource(R.drawable.mygift_bg);
            convertView.setTag(g);
            if (TYPE_MYGIFT == mType) {
                title.setText(g.mName);
            }
            if (g.mPhoto != null && !g.mPhoto.isRecycled()) {
                logger.v("getMyGiftView show photo");
                i.setImageBitmap(g.mPhoto);
            }
            // This cast requires every non-placeholder entry of a gift list to be a
            // ResultGiftList.Gift.
            ResultGiftList.Gift gg = (ResultGiftList.Gift) g;
            // Shows a label, a line break and the use date only when a date is present; otherwise
            // it clears text left from a recycled view.
            if (gg.mUseDate != null && gg.mUseDate.length() > 0) {
                time.setText("领取时间:\n" + gg.mUseDate);
            } else {
                time.setText("");
            }
        }

        return convertView;
    }

    public View getSmallTreasureView(int position, View convertView,
            ViewGroup parent, ResultShowItem g) {
        if (convertView == null) {
            // Uses the full treasure cell layout but fills only the picture, name and price.
            convertView = mInflater.inflate(R.layout.grid_item_treasure_all,
                    null);
        }

        if (g.mPhoto == null) {
            logger.v("getTreasureView mPhoto is null url = " + g.mPhotoUrl);
        }

        convertView.setLayoutParams(mLayout);
        convertView.setTag(g);
        ImageView i = (ImageView) convertView.findViewById(R.id.picture);
        i.setImageBitmap(null);
        if (g.mPhoto != null) {
            i.setImageBitmap(g.mPhoto);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(g.mName);
        TextView bucks = (TextView) convertView.findViewById(R.id.bucks);
        // A price of zero or less shows no number.
        if (g.mBucks > 0) {
            bucks.setText(String.valueOf(g.mBucks));
        } else {
            bucks.setText(null);
        }
        return convertView;
    }

    public View getTreasureALLView(int position, View convertView,
            ViewGroup parent, ResultShowItem g) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_item_treasure_all,
                    null);
        }

        convertView.setTag(g);
        ImageView i = (ImageView) convertView.findViewById(R.id.picture);
        i.setImageBitmap(null);
        if (g.mPhoto != null) {
            i.setImageBitmap(g.mPhoto);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(g.mName);

        // Every entry drawn here must be a ResultTreasureList.Treasure, since this type gets no
        // padding entries.
        ResultTreasureList.Treasure t = (ResultTreasureList.Treasure) g;
        TextView bucks = (TextView) convertView.findViewById(R.id.bucks);
        ImageView tri = (ImageView) convertView.findViewById(R.id.treareimage);
        // Reward type 1 shows the bucks count and hides treareimage, type 3 does the reverse, and
        // any other value leaves both visibilities as the recycled view had them.
        if (t.mRewardType == 1) {
            if (g.mBucks > 0) {
                bucks.setText(String.valueOf(g.mBucks));
            } else {
                bucks.setText(null);
            }
            tri.setVisibility(View.GONE);
            bucks.setVisibility(View.VISIBLE);
        } else if (t.mRewardType == 3) {
            tri.setVisibility(View.VISIBLE);
            bucks.setVisibility(View.GONE);
        }

        // Background marks the scan type: trsbgdd for SCAN_TYPE_DAODIAN, trsbgss for every other
        // value.
        if (t.mScanType == ResultTreasureList.Treasure.SCAN_TYPE_DAODIAN) {
            convertView.setBackgroundResource(R.drawable.trsbgdd);
        } else {
            convertView.setBackgroundResource(R.drawable.trsbgss);
        }
        return convertView;
    }

    public View getRewardView(int position, View convertView, ViewGroup parent,
            ResultShowItem g) {
        // convertView is ignored: view starts null, so every call inflates a fresh layout.
        View view = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.grid_item_reward, null);
        }
        view.setLayoutParams(mLayout);

        view.setTag(g);
        ImageView i = (ImageView) view.findViewById(R.id.picture);
        i.setImageBitmap(null);
        if (g.mPhoto != null && !g.mPhoto.isRecycled()) {
            i.setImageBitmap(g.mPhoto);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(g.mName);

        TextView bucks = (TextView) view.findViewById(R.id.bucks);
        // Compares the score from the Person singleton with the item's cost to choose the
        // affordable or not-affordable background. Example: score 120 and cost 100 give
        // bucks_enough.
        if (Person.getPersonInstance().mProfile.mScore >= g.mBucks) {
            bucks.setBackgroundResource(R.drawable.bucks_enough);
        } else {
            bucks.setBackgroundResource(R.drawable.bucksnot_enough);
        }

        // With a cost of zero or less the text keeps the freshly inflated layout's default.
        if (g.mBucks > 0) {
            bucks.setText(String.valueOf(g.mBucks));
        }

        return view;
    }

    /**
     * Builds the URL list for one DownLoadPhotoTask. Gift and reward types fetch each distinct URL
     * once and match results back by URL; other types fetch one URL per list position,
     * placeholders included, and match results by index.
     */
    private void downloadImage() {

        // A running task is left alone, so a second startLoad during a download starts nothing.
        if (mDownloadPhotoTask != null && mDownloadPhotoTask.isRunning()) {
            logger.v("downloadImage task is running, return directly");
            return;
        }
        String[] urls;
        if (mType == TYPE_MYGIFT || mType == TYPE_REWARD) {
            for (int i = 0; i < mShowItems.size(); i++) {
                String singleurl = mShowItems.get(i).mPhotoUrl;
                // Null and empty URLs are skipped and a URL already in the map is not added again,
                // so two gifts sharing a picture cause one download. Example: URLs a, a, b give
                // the map keys a and b.
                if (singleurl != null && singleurl.length() > 0
                        && !mShowItemPhotos.containsKey(singleurl)) {
                    mShowItemPhotos.put(singleurl, null);
                }
            }

            // The array holds every key in the map, including URLs entered by earlier calls, in
            // the map's iteration order rather than list order.
            int count = mShowItemPhotos.size();
            logger.v("after filter the photo count = " + count);
            urls = new String[count];
            Object[] os = mShowItemPhotos.keySet().toArray();

            for (int j = 0; j < count; j++) {
                urls[j] = (String) os[j];
                logger.v("urls = " + urls[j]);
            }
        } else {
            // urls[i] comes from list position i, so an index into urls is also a list position;
            // updatePicture relies on that when it looks up p.mIndex.
            int count = mShowItems.size();
            urls = new String[count];
            for (int i = 0; i < count; i++) {
                urls[i] = mShowItems.get(i).mPhotoUrl;
            }
        }

        // An idle previous task is stopped and dropped before a new one replaces it.
        if (mDownloadPhotoTask != null) {
            mDownloadPhotoTask.stop();
            mDownloadPhotoTask = null;
        }

        // Medal types and the fallback both use the index-based pictureListener; only gift and
        // reward use the URL-based giftPhotoListener.
        if (mType == ShowItemListAdapter.TYPE_MYMEDAL
                || TYPE_ALLMEDAL == mType) {
            mDownloadPhotoTask = new DownLoadPhotoTask(mContext, urls,
                    mNetWorker, pictureListener, true, true);
        } else if (mType == ShowItemListAdapter.TYPE_MYGIFT
                || mType == TYPE_REWARD) {
            mDownloadPhotoTask = new DownLoadPhotoTask(mContext, urls,
                    mNetWorker, giftPhotoListener, true, true);
        } else {
            mDownloadPhotoTask = new DownLoadPhotoTask(mContext, urls,
                    mNetWorker, pictureListener, true, true);
        }
        mDownloadPhotoTask.start();
    }


    /**
     * Index-based listener: each update stores the delivered bitmap on the item at the photo's
     * index.
     */
    LoadBitmapTask.onLoadPhotoListener pictureListener = new LoadBitmapTask.onLoadPhotoListener() {

        @Override
        public void onLoadFinished(Photo... updatevalue) {
            logger.v("mlistener onLoadFinished");
        }

        @Override
        public void onLoadUpdate(Photo... value) {
            logger.v("mlistener onLoadUpdate");
            // Exceptions from updatePicture, for instance an index past the end after release
            // cleared the list, are printed instead of thrown into the loader.
            try {
                updatePicture(value);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    
    /**
     * URL-based listener for gift and reward lists; finishing does nothing.
     */
    LoadBitmapTask.onLoadPhotoListener giftPhotoListener = new LoadBitmapTask.onLoadPhotoListener() {
        
        @Override
        public void onLoadFinished(Photo... updatevalue) {
            
        }
        
        @Override
        public void onLoadUpdate(Photo... value) {
            logger.v("mlistener onLoadUpdate");
            try {
                updateGiftPicture(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    

    /**
     * Reads only the first Photo of the update and refreshes the whole adapter.
     */
    public void updatePicture(Photo... value) {
        Photo p = value[0];
        ResultShowItem g = mShowItems.get(p.mIndex);
        g.mPhoto = p.mBitmap;
        notifyDataSetChanged();

    }
    
    /**
     * Caches the bitmap under its URL, then assigns it to every real item with that URL, so
     * duplicates share one download; placeholders are skipped.
     */
    public void updateGiftPicture(Photo... value) {
        Photo p = value[0];
        mShowItemPhotos.put(p.mUrl, new SoftReference<Bitmap>(p.mBitmap));
        for (int i = 0; i < mShowItems.size(); i++) {
            ResultShowItem rs = mShowItems.get(i);
            if (rs != null && rs.mID != ResultShowItem.INVALID && rs.mPhotoUrl.equals(p.mUrl)) {
                rs.mPhoto = p.mBitmap;
            }
        }
        logger.v("updateGiftPicture murl = " + p.mUrl);
        notifyDataSetChanged();

    }

    /**
     * Gives one item its picture, from the gift cache when a live bitmap is there, else through a
     * separate one-URL DownLoadPhotoTask. A cache hit sets the bitmap without
     * notifyDataSetChanged, so the caller must refresh the view; a downloaded bitmap is stored
     * only on p, not in mShowItemPhotos.
     */
    public void downloadSingleImage(final ResultShowItem p) {
        logger.v("downloadSingleImage url " + p.mPhotoUrl);
        if (mShowItemPhotos != null && mShowItemPhotos.containsKey(p.mPhotoUrl)) {
            SoftReference<Bitmap> softReference = mShowItemPhotos
                    .get(p.mPhotoUrl);
            // urls queued by downloadImage are stored with a null reference
            Bitmap b = softReference != null ? softReference.get() : null;
            // release and releaseMemory recycle these bitmaps; a recycled one is downloaded again
            if (b != null && !b.isRecycled()) {
                logger.v("get photo from showitem hashtable");
                p.mPhoto = b;
                return;
            }
        }

        String[] loadurls = new String[1];
        loadurls[0] = p.mPhotoUrl;
        LoadBitmapTask.onLoadPhotoListener listener = new LoadBitmapTask.onLoadPhotoListener() {

            @Override
            public void onLoadFinished(Photo... updatevalue) {
                logger.v("onLoadFinished");
            }

            @Override
            public void onLoadUpdate(Photo... value) {
                logger.v("onLoadUpdate");
                p.mPhoto = value[0].mBitmap;
                notifyDataSetChanged();

            }
        };

        // This task is not kept in mDownloadPhotoTask, so release and releaseMemory cannot stop
        // it.
        DownLoadPhotoTask d = new DownLoadPhotoTask(mContext, loadurls,
                mNetWorker, listener, true, true);
        d.start();
    }

}
