/*
 * Backs a list of tasks in which each row shows a name, three prop images and one bonus image.
 * Tapping an image opens ActivityPropBonus with that prop or bonus. Bitmaps live on the task
 * objects in the shared mTasks list, and getView draws the active or inactive image that matches
 * each prop's flag, falling back to the picture cache by URL. startDownload fetches every slot's
 * image in one batch, and addPicture writes each result back by its index, while updateProp
 * activates a prop and fetches its active image on its own. release and releaseMemory recycle
 * those bitmaps; release also empties the list and stops the batch.
 */
package com.ixlevel.zhaoyoudian.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.network.DownLoadPhotoTask;
import com.ixlevel.zhaoyoudian.network.LoadBitmapTask;
import com.ixlevel.zhaoyoudian.network.NetWorkManager;
import com.ixlevel.zhaoyoudian.network.Photo;
import com.ixlevel.zhaoyoudian.ui.ActivityPropBonus;
import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;
import com.ixlevel.zhaoyoudian.views.TabViewBonus;

public class TaskListAdapter extends BaseAdapter{
	
	private static final MyLogger logger = MyLogger.getLogger("TaskListAdapter");  
	// images per task: three props followed by one bonus
	private static final int VIEW_NUMER = 4;
	
	CouponMainActivity mContext ;    
	private LayoutInflater mInflater;
	/**
	 * Reads the prop that getView stored as the view's tag; a tap on a view with no tag does
	 * nothing.
	 */
	View.OnClickListener mClick = null;
	/**
	 * Used only for the bonus image, whose tag getView sets to the task's bonus.
	 */
	View.OnClickListener mClickBonus = null;
    private NetWorkManager mNetWorker = null;
    /**
     * Holds only the batch started by downloadImage; downloads from downloadSingleImage are not
     * kept here, so release does not stop them.
     */
    private DownLoadPhotoTask mDownloadPhotoTask = null;
    
    /**
     * Shared with callers and owner of every bitmap the rows show; all methods find tasks in this
     * list by position.
     */
    public ResultTaskList mTasks = null;

	public TaskListAdapter(CouponMainActivity context, TabViewBonus  tabViewprop, ResultTaskList tasks){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	    mNetWorker = NetWorkManager.getInstance(mContext);
	    
	    mTasks = tasks;
	    
	    mClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Object o = v.getTag();
			    if(	o != null  ){
			    	Intent i= new Intent(mContext,  ActivityPropBonus.class);
			    	i.putExtra("prop_or_bonus", (ResultTaskList.Prop)o);
					mContext.startActivity(i);
			    }
			}};
			
		mClickBonus = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i= new Intent(mContext,  ActivityPropBonus.class);
				i.putExtra("prop_or_bonus", (ResultBonusList.Bonus)v.getTag());
				mContext.startActivity(i);
			}};
		
	    
	}
	
	/**
	 * get the special task name for the given index
	 */
	public String getSpecialTaskNameByIndex(int i){
		if(mTasks.mHasSpecialTask){
			if(mTasks.mSpecialTaskName != null){
				// i must lie in 0 to getSpecialTaskCount()-1, otherwise the array access throws.
				return mTasks.mSpecialTaskName[i];
			}			
		}
		// Null both when the list has no special task and when the names array is missing.
		return null;
	}
	/**
	 * get the number of special task names
	 */
	public int getSpecialTaskCount(){
		if(mTasks.mHasSpecialTask){
			if(mTasks.mSpecialTaskName != null){
				return mTasks.mSpecialTaskName.length;
			}			
		}
		return 0;
	}
	public void startDownload(){
		downloadImage();
	}
	
	public void add(ResultTaskList.Task t){
		if(mTasks != null && mTasks.mTaskList != null){
			// Neither notifies the list nor fetches images, so the new task's images come only
			// from the cache or from a later startDownload that starts a new batch.
			mTasks.mTaskList.add(t);
		}
	}
	
	public void release(){
		if(mTasks != null && mTasks.mTaskList != null){	
			if(mTasks.mTaskList.size() > 0 ){
				for(int i = 0; i<mTasks.mTaskList.size(); i++){
					ResultTaskList.Task t = mTasks.mTaskList.get(i);
					// Assumes every task has at least three props and a non-null bonus; the bonus
					// has only an active photo to free.
					if(t.mProps[0].mPhoto != null){
						logger.v("release prop1 url" + t.mProps[0].mPhotoUrl);
						 t.mProps[0].mPhoto.recycle();
						 t.mProps[0].mPhoto = null;
					}
					if(t.mProps[0].mUnActivePhoto != null){
						logger.v("release prop1 unactive url" + t.mProps[0].mUnActivePhoto);
						t.mProps[0].mUnActivePhoto.recycle();
						t.mProps[0].mUnActivePhoto = null;
					}
					
					if(t.mProps[1].mPhoto != null){
						logger.v("release prop2 url" + t.mProps[1].mPhotoUrl);
						t.mProps[1].mPhoto.recycle();
						t.mProps[1].mPhoto = null;
					}
					if(t.mProps[1].mUnActivePhoto != null){
						logger.v("release prop2 unactive url" + t.mProps[1].mUnActivePhoto);
						t.mProps[1].mUnActivePhoto.recycle();
						t.mProps[1].mUnActivePhoto = null;
					}
					
					if(t.mProps[2].mPhoto != null){
						logger.v("release prop3 url" + t.mProps[2].mPhotoUrl);
						t.mProps[2].mPhoto.recycle();
						t.mProps[2].mPhoto = null;
					}
					if(t.mProps[2].mUnActivePhoto != null){
						logger.v("release prop3 unactive url" + t.mProps[2].mUnActivePhoto);
						t.mProps[2].mUnActivePhoto.recycle();
						t.mProps[2].mUnActivePhoto = null;
					}
					
					if(t.mBonus.mPhoto != null){
						logger.v("release bonus url = " + t.mBonus.mPhotoUrl );
						t.mBonus.mPhoto.recycle();
						t.mBonus.mPhoto = null;
					}
				}
	
		       	// Emptied after recycling so no row can later be drawn from a recycled bitmap, and
		       	// getCount becomes 0.
		       	mTasks.mTaskList.clear();
				System.gc();
				notifyDataSetChanged();
			}
		}
		
		// Stopped even when the list was already empty, so no late result reaches addPicture with
		// an index into the emptied list.
		if(mDownloadPhotoTask != null ){
			mDownloadPhotoTask.stop();
			mDownloadPhotoTask = null;
		}
    }

	/**
	 * Recycles the same bitmaps as release but keeps the tasks and leaves any batch running, so
	 * rows redraw from the cache by URL and later downloads can fill the fields again.
	 */
	public void releaseMemory() {
		if(mTasks != null && mTasks.mTaskList != null){	
			if(mTasks.mTaskList.size() > 0 ){
				for(int i = 0; i<mTasks.mTaskList.size(); i++){
					ResultTaskList.Task t = mTasks.mTaskList.get(i);
					if(t.mProps[0].mPhoto != null){
						logger.v("releaseMemory prop1 url" + t.mProps[0].mPhotoUrl);
						 t.mProps[0].mPhoto.recycle();
						 t.mProps[0].mPhoto = null;
					}
					if(t.mProps[0].mUnActivePhoto != null){
						logger.v("releaseMemory prop1 unactive url" + t.mProps[0].mUnActivePhoto);
						t.mProps[0].mUnActivePhoto.recycle();
						t.mProps[0].mUnActivePhoto = null;
					}
					
					if(t.mProps[1].mPhoto != null){
						logger.v("releaseMemory prop2 url" + t.mProps[1].mPhotoUrl);
						t.mProps[1].mPhoto.recycle();
						t.mProps[1].mPhoto = null;
					}
					if(t.mProps[1].mUnActivePhoto != null){
						logger.v("releaseMemory prop2 unactive url" + t.mProps[1].mUnActivePhoto);
						t.mProps[1].mUnActivePhoto.recycle();
						t.mProps[1].mUnActivePhoto = null;
					}
					
					if(t.mProps[2].mPhoto != null){
						logger.v("releaseMemory prop3 url" + t.mProps[2].mPhotoUrl);
						t.mProps[2].mPhoto.recycle();
						t.mProps[2].mPhoto = null;
					}
					if(t.mProps[2].mUnActivePhoto != null){
						logger.v("releaseMemory prop3 unactive url" + t.mProps[2].mUnActivePhoto);
						t.mProps[2].mUnActivePhoto.recycle();
						t.mProps[2].mUnActivePhoto = null;
					}
					
					if(t.mBonus.mPhoto != null){
						logger.v("releaseMemory bonus url = " + t.mBonus.mPhotoUrl );
						t.mBonus.mPhoto.recycle();
						t.mBonus.mPhoto = null;
					}
				}
			    System.gc();
			    // Redraws the rows so none keeps showing a bitmap that was just recycled, since
			    // getView skips recycled ones.
			    notifyDataSetChanged();
			}
		}	
    }
	
	@Override
	public int getCount() {
		if(mTasks != null && mTasks.mTaskList != null ){
		    return mTasks.mTaskList.size();
	    }
	    // Returns -1 rather than 0 when no task list exists.
	    return -1;
	}

	@Override
	public Object getItem(int position) {
		if(mTasks != null && mTasks.mTaskList != null){
	   	    return mTasks.mTaskList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {  
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {
	
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_task_item, null);		
		}

		// Assumes mTasks and its list exist; getCount is what keeps position in range.
		ResultTaskList.Task  t = mTasks.mTaskList.get(position);
		
		View loadprop1 = convertView.findViewById(R.id.prop1_load);
		View loadprop2 = convertView.findViewById(R.id.prop2_load);
		View loadprop3 = convertView.findViewById(R.id.prop3_load);
		View loadbonus = convertView.findViewById(R.id.bonus_load);
		
		// Every loading view starts visible and is hidden only for a slot whose image ends up
		// shown, so a slot with no usable bitmap keeps its loading view.
		loadprop1.setVisibility(View.VISIBLE);
		loadprop2.setVisibility(View.VISIBLE);
		loadprop3.setVisibility(View.VISIBLE);
		loadbonus.setVisibility(View.VISIBLE);
		
		TextView vendorName = (TextView)convertView.findViewById(R.id.specialname);
		// Cleared first, so a recycled row never keeps the previous task's name.
		vendorName.setText(null);
		if(t.mName  != null){
			// Empty names and names containing the text "null" anywhere, such as "null" or "Shop
			// null", stay blank.
			if(t.mName.length() > 0
			   && t.mName.contains("null") == false){
				vendorName.setText(t.mName);
			}
		}
		
		ImageView prop1 = (ImageView)convertView.findViewById(R.id.prop1);

		// Reset before an image is chosen, so a recycled row shows nothing rather than another
		// task's picture when neither the field nor the cache has a usable bitmap.
		prop1.setImageBitmap(null);
		prop1.setVisibility(View.GONE);

		// ACTIVE selects mPhoto and mPhotoUrl, and any other flag selects mUnActivePhoto and
		// mUnActivePhotoUrl. A null field means the image is not downloaded yet or was released,
		// so the cache is tried with the matching URL.
		if(t.mProps[0].mFlagActive ==  ResultTaskList.Prop.ACTIVE){
			if(t.mProps[0].mPhoto == null){
		  		logger.v("get prop active from caech");
				Bitmap b = Util.getPictureFromCache(t.mProps[0].mPhotoUrl);
				if(b != null && b.isRecycled() == false ){
					prop1.setImageBitmap(b);
					prop1.setVisibility(View.VISIBLE);
					loadprop1.setVisibility(View.GONE);
				}
			}else{
				if(t.mProps[0].mPhoto != null && t.mProps[0].mPhoto.isRecycled() == false ){
					prop1.setImageBitmap(t.mProps[0].mPhoto);
				    prop1.setVisibility(View.VISIBLE);
					loadprop1.setVisibility(View.GONE);
				}
			}
		}else{
			if(t.mProps[0].mUnActivePhoto == null){
		  		logger.v("get prop unactive from caech");
				Bitmap b = Util.getPictureFromCache(t.mProps[0].mUnActivePhotoUrl);
				if(b != null && b.isRecycled() == false ){
					prop1.setImageBitmap(b);
				    prop1.setVisibility(View.VISIBLE);
					loadprop1.setVisibility(View.GONE);
				}
			}else{
				if(t.mProps[0].mUnActivePhoto != null && t.mProps[0].mUnActivePhoto.isRecycled() == false ){
					prop1.setImageBitmap(t.mProps[0].mUnActivePhoto);
					prop1.setVisibility(View.VISIBLE);
					loadprop1.setVisibility(View.GONE);
				}
			}
		}
			
		// The tag is set even when no image is shown; mClick reads it to pass this prop to
		// ActivityPropBonus.
		prop1.setTag(t.mProps[0]);
		prop1.setOnClickListener(mClick);

		ImageView prop2 = (ImageView)convertView.findViewById(R.id.prop2);

		prop2.setImageBitmap(null);
		prop2.setVisibility(View.GONE);
			
		// Same active or inactive choice as for the first prop, with the same cache fallback.
		if(t.mProps[1].mFlagActive ==  ResultTaskList.Prop.ACTIVE){
			if(t.mProps[1].mPhoto == null){
				Bitmap b = Util.getPictureFromCache(t.mProps[1].mPhotoUrl);
				if(b != null && b.isRecycled() == false ){
					prop2.setImageBitmap(b);
					prop2.setVisibility(View.VISIBLE);
					loadprop2.setVisibility(View.GONE);
				}
			}else{
				if(t.mProps[1].mPhoto != null && t.mProps[1].mPhoto.isRecycled() == false ){
					prop2.setImageBitmap(t.mProps[1].mPhoto);
					prop2.setVisibility(View.VISIBLE);
					loadprop2.setVisibility(View.GONE);
				}
			}
		}else{
			if(t.mProps[1].mUnActivePhoto == null){
				Bitmap b = Util.getPictureFromCache(t.mProps[1].mUnActivePhotoUrl);
				if(b != null && b.isRecycled() == false ){
					prop2.setImageBitmap(b);
					prop2.setVisibility(View.VISIBLE);
					loadprop2.setVisibility(View.GONE);
				}
			}else{
				if(t.mProps[1].mUnActivePhoto != null && t.mProps[1].mUnActivePhoto.isRecycled() == false ){
					prop2.setImageBitmap(t.mProps[1].mUnActivePhoto);
					prop2.setVisibility(View.VISIBLE);
					loadprop2.setVisibility(View.GONE);
				}
			}
		}
			
		prop2.setTag(t.mProps[1]);
		prop2.setOnClickListener(mClick);
		
		ImageView prop3 = (ImageView)convertView.findViewById(R.id.prop3);

		prop3.setImageBitmap(null);
		prop3.setVisibility(View.GONE);
			
		if(t.mProps[2].mFlagActive ==  ResultTaskList.Prop.ACTIVE){
			if(t.mProps[2].mPhoto == null){
		  		Bitmap b = Util.getPictureFromCache(t.mProps[2].mPhotoUrl);
				if(b != null && b.isRecycled() == false ){
					prop3.setImageBitmap(b);
					prop3.setVisibility(View.VISIBLE);
					loadprop3.setVisibility(View.GONE);
				}
			}else{
				if(t.mProps[2].mPhoto != null && t.mProps[2].mPhoto.isRecycled() == false ){
					prop3.setImageBitmap(t.mProps[2].mPhoto);
					prop3.setVisibility(View.VISIBLE);
					loadprop3.setVisibility(View.GONE);
				}
			}
		}else{
			if(t.mProps[2].mUnActivePhoto == null){
		  		Bitmap b = Util.getPictureFromCache(t.mProps[2].mUnActivePhotoUrl);
				if(b != null && b.isRecycled() == false ){
					prop3.setImageBitmap(b);
					prop3.setVisibility(View.VISIBLE);
					loadprop3.setVisibility(View.GONE);
				}
			}else{
				if(t.mProps[2].mUnActivePhoto != null && t.mProps[2].mUnActivePhoto.isRecycled() == false ){
					prop3.setImageBitmap(t.mProps[2].mUnActivePhoto);
					prop3.setVisibility(View.VISIBLE);
					loadprop3.setVisibility(View.GONE);
				}
			}
		}
			
		prop3.setTag(t.mProps[2]);
		prop3.setOnClickListener(mClick);
				
		ImageView bonus = (ImageView)convertView.findViewById(R.id.bonus);

		bonus.setImageBitmap(null);
		bonus.setVisibility(View.GONE);
			
		// The bonus has no inactive image, so only its one photo and URL are tried.
		if(t.mBonus.mPhoto == null){
			Bitmap b = Util.getPictureFromCache(t.mBonus.mPhotoUrl);
			if(b != null && b.isRecycled() == false ){
				bonus.setImageBitmap(b);
				bonus.setVisibility(View.VISIBLE);
				loadbonus.setVisibility(View.GONE);
			}
		}else{
			if(t.mBonus.mPhoto != null && t.mBonus.mPhoto.isRecycled() == false ){
				bonus.setImageBitmap(t.mBonus.mPhoto);
				bonus.setVisibility(View.VISIBLE);
				loadbonus.setVisibility(View.GONE);
			}
		}
			
		bonus.setTag(t.mBonus);
		bonus.setOnClickListener(mClickBonus);

		return convertView;
	}
	
	private void downloadImage(){
	  	// Does nothing while an earlier batch is still running, so tasks added meanwhile get
	  	// images only from a later call.
	  	if(mDownloadPhotoTask == null || mDownloadPhotoTask.isRunning() == false ){
	  		int count = mTasks.mTaskList.size();
	  		
	  		// one url per image slot: props at 0..2, bonus at 3 of each task
      		String[] loadurls = new String[VIEW_NUMER*count];
			// i advances only inside the inner loop, four times per outer pass, so each pass fills
			// one task's slots; an empty list gives an empty array.
			for( int i = 0 ; i < loadurls.length ; ){
				// Example: with two tasks loadurls has 8 entries, and i = 5 gives taskindex 1 and
				// j = 1, the second prop of the second task.
				int taskindex = i/VIEW_NUMER;
				ResultTaskList.Task t = mTasks.mTaskList.get(taskindex);
			    for(int j = 0 ; j < VIEW_NUMER ; j++){	 	
			    	if( j == 3 ){ 
						loadurls[i] = t.mBonus.mPhotoUrl;
					}else {
					   // Picks the URL that getView will draw for the prop's flag as it stands
					   // now.
					   if(t.mProps[j].mFlagActive ==  ResultTaskList.Prop.ACTIVE){
					   	    loadurls[i] = t.mProps[j].mPhotoUrl;
						}else{
						    loadurls[i] = t.mProps[j].mUnActivePhotoUrl;
						} 
					}					    	
				    i++;			    		 		
			   }
			}
		
		    LoadBitmapTask.onLoadPhotoListener listener = new LoadBitmapTask.onLoadPhotoListener() {
			
			    @Override
			    public void onLoadFinished(Photo... value) {
				    logger.v("onLoadFinished");

			    }

			    @Override
			    public void onLoadUpdate(Photo... value) {
				    logger.v("onLoadUpdate");
				    // Each result carries its slot index in loadurls, which addPicture maps back
				    // to a task and slot.
				    addPicture(value[0]);
			    }
			    
		    };
		    
		    // Reached only for a finished batch, which is stopped and dropped before its
		    // replacement starts.
		    if(mDownloadPhotoTask != null ){
		    	mDownloadPhotoTask.stop();
		    	mDownloadPhotoTask = null;
		    }
	  		mDownloadPhotoTask = new DownLoadPhotoTask(mContext,loadurls,mNetWorker,listener,true,true);
		    mDownloadPhotoTask.start();
	  	}else{
	  		logger.v("downloadImageTask isrunning return directly");
	  	}   	  	
        
	}
	
	/**
	 * Stores a downloaded bitmap in the task slot given by its index.
	 * @throws IndexOutOfBoundsException
	 */
	void addPicture(Photo value) throws IndexOutOfBoundsException {

		// Example: mIndex 6 gives task 1 and slot 2, the third prop, and mIndex 7 gives slot 3,
		// the bonus. The index refers to the list as it was when the batch started, so the list
		// must not shrink or reorder while the batch runs.
		int taskIndex = value.mIndex/VIEW_NUMER;
		ResultTaskList.Task t = mTasks.mTaskList.get(taskIndex);
		
		int propIndex = value.mIndex%VIEW_NUMER;
		if(propIndex == 3){
			t.mBonus.mPhoto = value.mBitmap;
		}else{
			// The photo's URL tells which image arrived: a prop activated since the URL was chosen
			// keeps its active image, and the inactive one goes to its own field.
			if(t.mProps[propIndex].mFlagActive == ResultTaskList.Prop.ACTIVE
					&& value.mUrl.equals(t.mProps[propIndex].mPhotoUrl)){
				t.mProps[propIndex].mPhoto = value.mBitmap;
			}else{
				t.mProps[propIndex].mUnActivePhoto = value.mBitmap;
			}
		}
			
		        
        // Makes getView run again so the new bitmap replaces the loading view.
        notifyDataSetChanged();
	}

	public void updateProp(int propid) {
		int size = mTasks.mTaskList.size();
		for(int i = 0; i < size ; i++){
			ResultTaskList.Task t = mTasks.mTaskList.get(i);
			// Every prop of every task is checked, so a prop id found in several slots is
			// activated and downloaded once per slot.
			for(int j = 0 ; j < 3 ; j++){
				if(t.mProps[j].mID == propid){
					// Set before the download so getView switches at once to the active URL,
					// showing a cached copy if one exists until the bitmap arrives.
					t.mProps[j].mFlagActive = ResultTaskList.Prop.ACTIVE;
					downloadSingleImage(t.mProps[j].mPhotoUrl, t.mProps[j] );
				}
			}
		}
	
	}
	/**
	 * The result goes straight into p.mPhoto rather than through addPicture, so it does not depend
	 * on the prop's position in the list.
	 */
	public void downloadSingleImage(String url, ResultTaskList.Prop p){
		String[] loadurls = new String[1];
	    loadurls[0] = url;

	    LoadBitmapTask.onLoadPhotoListener listener = new LoadBitmapTask.onLoadPhotoListener() {
		
		    @Override
		    public void onLoadFinished(Photo... value) {
			    logger.v("onLoadFinished");
		    }

		    @Override
		    public void onLoadUpdate(Photo... value) {
			   logger.v("onLoadUpdate");		
		       p.mPhoto = value[0].mBitmap;
		       notifyDataSetChanged();
		    }   
	    };
  
	    DownLoadPhotoTask d = new DownLoadPhotoTask(mContext,loadurls, mNetWorker,listener,false,true);
		d.start();		

	}
}
