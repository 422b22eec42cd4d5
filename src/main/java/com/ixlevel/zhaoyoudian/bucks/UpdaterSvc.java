/*
 * Keeps the installed app up to date by running a background check of a server's XML feed, then
 * downloading, verifying and offering to install a newer APK. onStart picks the action from the
 * startup type and the state stored in the "ZhaoYouDian" preferences. It either starts the check
 * thread, starts or cancels the download thread, re-shows the notification, or installs the file.
 * Both threads post Runnables to a Handler on the main thread. Those Runnables and updateNotify
 * persist the new state, refresh the single notification and broadcast the state. The service
 * stops itself when the work ends.
 */
package com.ixlevel.zhaoyoudian.bucks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.util.Constants;
import com.ixlevel.zhaoyoudian.util.DebugHelpper;
import com.ixlevel.zhaoyoudian.util.MyLogger;
import com.ixlevel.zhaoyoudian.util.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdaterSvc extends Service {
	
	public static final String TAG = "BaiduSearch.UpdaterSvc";
	private static final MyLogger logger = MyLogger.getLogger("UpdaterSvc");
	
	//start up type const
	public static final int STARTUP_TYPE_BOOT = 0x1;
	public static final int STARTUP_TYPE_NORMAL = 0x2;
	public static final int STARTUP_TYPE_NOTIFICATION = 0x3;

	//update status
	public static final int UPDATE_STATE_NORMAL = 0x0;
	/**
	 * Persisted under UPDATE_STATE; the stored value decides both the notification text and what a
	 * tap on that notification does in onStart.
	 */
	public static final int UPDATE_STATE_FOUND = 0x1;
	public static final int UPDATE_STATE_DOWNLOADING = 0x2;
	public static final int UPDATE_STATE_DOWNLOADED = 0x3;
	public static final int UPDATE_STATE_DOWNLOADFAILED = 0x4;
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, used as the unit for check intervals in isOutOfDate.
	 */
	public static final int DAY_MILLI_SECONDS = 24 * 3600 *1000;
	
	//intent extra
	public static final String STARTUP_TYPE = "update_startup_type";
	public static final String UPDATE_STATE = "update_state";
	
	//preferences keys
	public static final String UPDATE_INTERVAL = "update_update_interval";
	/**
	 * All keys below live in the "ZhaoYouDian" preferences file that onStart opens into mSP.
	 */
	public static final String INSTALL_INTERVAL = "update_install_interval";
	public static final String UPDATE_LAST_TIME = "update_last_time";
	public static final String UPDATE_INFO_VER = "update_ver";
	public static final String UPDATE_INFO_VER_NAME = "update_ver_name";
	public static final String UPDATE_INFO_URL = "update_url";
	public static final String UPDATE_INFO_MD5 = "update_md5";
	public static final String UPDATE_INFO_FILESIZE = "update_filesize";
	public static final String UPDATE_INFO_TIMESTAMP = "update_timestamp";
	public static final String UPDATE_INFO_DESC_DISPLAY = "update_desc_display";
	public static final String UPDATE_INFO_DESC_DETAIL = "update_desc_detail";
	public static final String UPDATE_INFO_LOCALFILE = "update_localfilename";
	public static final String UPDATE_INFO_SPLIT = "update_SPLIT";

	//store info
    public static final String UPDATE_URL_NOMAP = "http://update.app.example/update.do?";
    /**
     * Fallback check address, used when DebugHelpper.getUpdateURL returns null or empty; common
     * parameters are appended after it.
     */
    public static String UPDATE_URL = "http://update.app.example/update.do?";
    
    private SharedPreferences mSP;
    private Handler mHandler = new Handler();
    /**
     * Download percentage, written by the download thread and read by the Runnables on the main
     * thread; mDownloadComplete sets it to 100 and the cancel and error paths reset it to 0.
     */
    private int smProgress = 0;
    
    /**
     * Set while onStart runs; the early returns after starting the check thread leave it true, so
     * a second start during a check stops at the guard.
     */
    private boolean mIsServiceRunning = false;
    /**
     * Set from the main thread on a notification tap and polled by the download thread after each
     * written chunk.
     */
    private boolean mTerminateDownload = false;
	
	/**
	 * Fetches update metadata, stores the server's intervals and check time, then hands each
	 * product element to processElement until one matches this package; it stops the service in
	 * every case.
	 */
	private Thread mThreadCheckUpdate = new Thread() {
		@Override
		public void run() {
			logger.v("mThreadCheckUpdate run");
			String strURL = DebugHelpper.getUpdateURL(UpdaterSvc.this);
			if( strURL == null || strURL.equals("") )
				strURL = UPDATE_URL;
            // The appended text follows the address directly, so UPDATE_URL must already end with
            // '?' as it does.
            strURL += Util.getCommonParam(UpdaterSvc.this);
			logger.v(new StringBuilder("update url = ").append(strURL).toString());
			boolean bFound = false;
			try {
	            HttpURLConnection httpConn = (HttpURLConnection)(new URL(strURL)).openConnection();
	            int response = httpConn.getResponseCode();
	            if( response != HttpURLConnection.HTTP_OK ) {
	            	logger.e("Http Error in get update info");
	    			// Any non-200 reply jumps to the catch below, which only logs; no state or
	    			// notification changes.
	    			throw new Exception();
	            }
        
	            InputStream in = httpConn.getInputStream();
	            ByteArrayBuffer bab = new ByteArrayBuffer(2048);
	            byte[] buffer = new byte[8192];
	            
	            int nBytesRead = 0;
	            int nTotal = 0;
	            // Reads into a growing buffer until end of stream or until at least 0x20000 bytes
	            // are held; a read returning 0 neither appends nor ends the loop.
	            do {
	            	nBytesRead = in.read(buffer);
	            	if( nBytesRead > 0 ) {
	            		bab.append(buffer, 0, nBytesRead);
	            		nTotal += nBytesRead;
	            	} else if( nBytesRead < 0 ) {
	            		logger.v(String.format("ThreadCheckUpdate : file download end. file size=%d", nTotal));
	            		break;
	            	}
	            } while( nTotal < 0x20000 );
	            
	    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    		//do not resolve external entities from the downloaded document
	    		try {
	    			// Unsupported features throw ParserConfigurationException, which is swallowed
	    			// so parsing still proceeds.
	    			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		} catch( ParserConfigurationException pce ) {}
	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		ByteArrayInputStream bis = new ByteArrayInputStream(bab.toByteArray());
	    		Document dom = db.parse(bis);
	    		Element ele = dom.getDocumentElement();
		    	String strTmp = ele.getAttribute("platform");
		    	if( strTmp == null ) {
					logger.e("Server Error: update platform mis-match. terminating udpate...");
			    	throw new Exception();
		    	} else {
		    		//update interval
		    		SharedPreferences.Editor theEditor = mSP.edit();

		    		//update check interval
		    		int nInterval;
		    		strTmp = ele.getAttribute("update_interval");
		    		if( strTmp!=null && strTmp.length()>0 ) {
			    		// Only positive values are stored, so a zero, negative or empty attribute
			    		// keeps the previous interval.
			    		nInterval = Util.parseHexInt(strTmp);
		    	        if( nInterval > 0 )
		    	        	theEditor.putInt(UPDATE_INTERVAL, nInterval);
		    		}

		    		//update install interval
		    		strTmp = ele.getAttribute("install_interval");
		    		if( strTmp!=null && strTmp.length()>0 ) {
			    		nInterval = Util.parseHexInt(strTmp);
		    	        if( nInterval > 0 )
		    	        	theEditor.putInt(INSTALL_INTERVAL, nInterval);
		    		}
		    		
		    		theEditor.putLong(UPDATE_LAST_TIME, System.currentTimeMillis());
			    	theEditor.commit();
			    }
		    	
		    	NodeList nl = ele.getElementsByTagName("product");
		    	for( int i=0; i<nl.getLength(); i++ ) {
		    		Element entry = (Element)nl.item(i);
		    		// Only the first product whose name equals this package is processed; later
		    		// entries are ignored.
		    		if( processElement(entry) ) {
		    	    	bFound = true;
		    	    	break;
		    		}
		    	}
		    	if( !bFound ) {
		    		logger.e(new StringBuilder("No update info found. check server for error: ").append(strURL).toString());
		    	}
			} catch( Exception ex ) {
				logger.e(new StringBuilder("load update meta info failed. check url for detail: ").append(strURL).toString());
			}
    		UpdaterSvc.this.stopSelf();
		}

		// Returns true only when the entry names this package. The outcome is set from three
		// versions: the server's ver, the installed version, and knownVer, the last version
		// recorded in preferences (installed version if none). If the server is not newer, the
		// state returns to normal. If knownVer is newer than the server, the stored state is
		// re-shown unchanged. Otherwise the metadata is stored and the state becomes FOUND, or
		// DOWNLOADED when the same version is already verified on disk.
		private boolean processElement(Element entry) {
    		boolean bFound = false;
    		String packageName = entry.getAttribute("name");
    		if( packageName.equals(getPackageName()) ) {
        		SharedPreferences.Editor editor = mSP.edit();
    			
 	        	//update last-check time
        		editor.putLong(UPDATE_LAST_TIME, System.currentTimeMillis());
        		
        		int currentVer = Util.getApkVersion(UpdaterSvc.this);
    			int ver = Util.parseHexInt(entry.getAttribute("ver"));
    			if( ver > currentVer ) {
        			String verName = entry.getAttribute("verName");
        			String strUrl = entry.getAttribute("url");
        			String strMD5 = entry.getAttribute("md5");
        			int nFileSize = Util.parseHexInt(entry.getAttribute("size"));
        			Long lTime = Util.parseHexLong(entry.getAttribute("time"));
        			int nFileSplitCount = Util.parseHexInt(entry.getAttribute("part"));
        			// Treats a missing or zero part count as a single-file download.
        			if( nFileSplitCount < 1 )
        				nFileSplitCount = 1;

        			String strDescDisplay = "";
        			String strDescDetail = "";
        			NodeList desc = entry.getElementsByTagName("desc");
        			if( desc.getLength() > 0 ) {
        				NodeList descChild = desc.item(0).getChildNodes();
        				for( int iii=0; iii<descChild.getLength(); iii++ ) {
        					Node nodeEle = descChild.item(iii);
        					if( nodeEle.getNodeType() == Node.ELEMENT_NODE ) {
        						Element descEle = (Element)nodeEle;
            					// Takes the first "link" and first "detail" child and stops once
            					// both are non-empty; a later duplicate overwrites an earlier one
            					// until then.
            					if( descEle.getNodeName().equalsIgnoreCase("link") ) {
            						strDescDisplay = getChildCDATA(descEle);
            						if( strDescDetail.length() > 0 )
            							break;
        						} else if( descEle.getNodeName().equalsIgnoreCase("detail") ) {
        							strDescDetail = getChildCDATA(descEle);
        							// Turns the two-character sequence backslash-n from the feed
        							// into real line breaks for display.
        							strDescDetail = strDescDetail.replace("\\n", "\n");
            						if( strDescDisplay.length() > 0 )
            							break;
        						}
        					}
        				}
        			}

        			// The cache name ties the file to version and hash, e.g. package "com.a", ver
        			// 5, md5 "ab12" gives "com.a_5_ab12.apk", so a new version never reuses an old
        			// file name.
        			String strLocalFile = new StringBuilder(packageName).append("_")
        					.append(ver).append("_").append(strMD5).append(".apk").toString();
        			
					String packageInfo = new StringBuilder(packageName).append(" ver=").append(ver)
												.append(" verName=").append(verName)
												.append(" url=[").append(strUrl).append("]")
												.append(" md5=[").append(strMD5).append("]")
												.append(" file_size=[").append(nFileSize).append("]")
												.append(" time=").append(lTime)
												.append(" desc=").append(strDescDisplay)
												.append(" detail=").append(strDescDetail)
												.append(" local file=").append(strLocalFile)
												.toString();
					logger.v(new StringBuilder("Update information: ").append(packageInfo).toString());
					
            		int knownVer = mSP.getInt(UPDATE_INFO_VER, currentVer);
					if( knownVer <= ver ) {
						// A strictly newer version invalidates the previously cached APK and
						// restarts the notification display count for the new update.
						if( knownVer < ver ) {
							//previous known version different from latest. delete previous update cache file first
							String strPrevLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
							if( !strPrevLocalFile.equals("") ) {
								logger.v(new StringBuilder("Update found. delete old update file: ").append(strPrevLocalFile).toString());
								UpdaterSvc.this.deleteFile(strPrevLocalFile);
							}

			                editor.putInt("update_state_display_counter", 0);
						}

						editor.putInt(UPDATE_INFO_VER, ver);
						editor.putString(UPDATE_INFO_VER_NAME, verName);
						editor.putString(UPDATE_INFO_URL, strUrl);
						editor.putString(UPDATE_INFO_MD5, strMD5);
						editor.putInt(UPDATE_INFO_FILESIZE, nFileSize);
						editor.putLong(UPDATE_INFO_TIMESTAMP, lTime);
						editor.putString(UPDATE_INFO_DESC_DISPLAY, strDescDisplay);
						editor.putString(UPDATE_INFO_DESC_DETAIL, strDescDetail);
						editor.putInt(UPDATE_INFO_SPLIT, nFileSplitCount);						
						editor.commit();
						
						// The stored metadata was just rewritten with the same values, so a file
						// that still verifies against them means the download can be reused.
						if( knownVer==ver && isUpdateDownloaded() ) {
							//update already downloaded. 
			    			updateNotify(UPDATE_STATE_DOWNLOADED, 0);
			    		} else {
							//update found.
							editor.putString(UPDATE_INFO_LOCALFILE, strLocalFile);
			    			updateNotify(UPDATE_STATE_FOUND, 0);
			    		}
					} else {
						logger.v("update info is not renewed, do not change state");
						// A negative state makes updateNotify redisplay whatever state is stored,
						// leaving it unchanged.
						updateNotify(-1, 0);
					}
				} else {
					//no update found. return to normal state
					logger.v("no update found. return to normal state");
					
					//update current version number, but without downloading any update apk
		    		editor.putInt(UPDATE_INFO_VER, currentVer);
		    		updateNotify(UPDATE_STATE_NORMAL, 0);
				}
	    		editor.commit();
				bFound = true;
    		}
    		return bFound;
		}
		
		// Returns the text of the first CDATA child only, or an empty string; plain text children
		// are ignored.
		private String getChildCDATA(Element entry) {
			NodeList nlc = entry.getChildNodes();
			CDATASection cdata = null;
			for( int count=0; count<nlc.getLength(); count++ ) {
				Node node = nlc.item(count);
				if( node.getNodeType()==Node.CDATA_SECTION_NODE ) {
					cdata = (CDATASection)node;
					break;
				}
			}
			return (cdata!=null?cdata.getData() : "");
		}
	};
	
	/**
	 * Downloads the APK described in preferences into app-private storage, hashing it as it goes.
	 * It then accepts the file only if the byte count equals the stored size and the MD5 matches
	 * case-insensitively. Every failure deletes the cache file and posts mDownloadError.
	 */
	private Thread mThreadDownloadFile = new Thread() {
		@Override
		public void run() {
			try {
	    		String strUrl = mSP.getString(UPDATE_INFO_URL, "");
	    		String strMD5 = mSP.getString(UPDATE_INFO_MD5, "");
	    		int nFileSize = mSP.getInt(UPDATE_INFO_FILESIZE, 0);
				String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
				int nFileSplit  = mSP.getInt(UPDATE_INFO_SPLIT, 1);

				logger.v(new StringBuilder("now downloading update from [").append(strUrl).append("]")
						.append(" MD5=").append(strMD5)
						.append(" Size=").append(nFileSize)
						.append(" local file=").append(strLocalFile)
						.toString());
				
	    		// A previously downloaded file that still verifies is reused without any network
	    		// traffic.
	    		if( isUpdateDownloaded() ) {
	    			logger.v("Update file already downloaded. use it now");
	    			mHandler.post(mDownloadComplete);
	    			return;
	    		} 
	    		
	    		if( !strLocalFile.equals("") ) {
	    			deleteFile(strLocalFile);
	    		}

				MessageDigest digest = MessageDigest.getInstance("MD5");
				// Opened world-readable so a process other than this app, such as the installer
				// given the path later, can read the file.
				FileOutputStream stream = UpdaterSvc.this.openFileOutput(strLocalFile, Context.MODE_WORLD_READABLE);
		    	byte[] buffer = new byte[0x8000];

		    	smProgress = 0;
		    	int nPrevProg = 0;
	    		int nTotal = 0;

		    	//url splitted into several files for large apk
		    	for( int urlID=0; urlID<nFileSplit; urlID++ ) {
		    		// Stops fetching further parts once more bytes than the expected size have
		    		// arrived; the size check below then fails.
		    		if( nTotal > nFileSize )
		    			break;
		    		String url_part = strUrl;
		    		if( nFileSplit>=2 ) {
		    			int nSep = strUrl.indexOf('?');
		    			if( nSep == -1 ) {
		    				url_part = new StringBuilder(strUrl).append(".").append(urlID).append("?").append(Util.getCommonParam(UpdaterSvc.this)).toString();
		    			} else {
		    				url_part = new StringBuilder(strUrl.substring(0, nSep)).append(".").append(urlID)
		    							.append(strUrl.substring(nSep))
		    							.append("&").append(Util.getCommonParam(UpdaterSvc.this)).toString();
		    			}
		    		}
		    		else {
		    			if( url_part.indexOf('?') == -1 ) {
			    			url_part = new StringBuilder(url_part).append("?").append(Util.getCommonParam(UpdaterSvc.this)).toString();
		    			} else {				    			
			    			url_part = new StringBuilder(url_part).append("&").append(Util.getCommonParam(UpdaterSvc.this)).toString();
		    			}
		    		}
			    	
		    		logger.v(new StringBuilder("Download file piece ").append(urlID).append(" from url: ").append(url_part).toString());
					InputStream is = new URL(url_part).openConnection().getInputStream();
		    		int nBytesRead;
					do {
						nBytesRead = is.read(buffer);
						if( nBytesRead > 0 ) {
							stream.write(buffer, 0, nBytesRead);
							digest.update(buffer, 0, nBytesRead);
							
				    		// Computed before this chunk is added to nTotal, so it lags by one
				    		// chunk; a stored size of 0 throws here and the outer catch takes the
				    		// error path.
				    		smProgress = nTotal*100/nFileSize;
							// Posts progress only in steps of at least 5 percent to limit
							// notification updates.
							if( smProgress-nPrevProg >= 5 ) {
								nPrevProg = smProgress;
								mHandler.post(mDownloadProgress);
							}
							
							//canceled by user
							if( mTerminateDownload ) {
								stream.flush();
								stream.close();
								
								if( !strLocalFile.equals("") ) {
									deleteFile(strLocalFile);
								}

								mHandler.post(mDownloadCanceled);
								return;
							}
							
							nTotal += nBytesRead;
						} else if( nBytesRead == -1 ) {
							//read end. 
				    		break;
						} else if( nTotal < nFileSize ) {
							//no data available yet, wait a moment
							logger.v("Wait for network traffic..");
							try {
								// A zero-byte read before the expected size is reached waits 100
								// ms and retries; at or past the size it ends this part.
								sleep(100);
							} catch( Exception ex ) {}
						} else {
							//total size exactly match. 
							break;
						}
					} while ( nTotal < 50*1024*1024 );

					logger.v(new StringBuilder("File part: ").append(urlID).append(" downloaded success").toString());
		    	}

				//store data into file
				stream.flush();
				stream.close();

				// Size is checked first; only an exact byte count leads to the MD5 comparison.
				if( nTotal==nFileSize ) {
			    	byte[] messageDigest = digest.digest();
					String hexString = Util.binaryToHexString(messageDigest);

					logger.v(new StringBuilder("file size=[").append(nFileSize).append("] md5=[").append(hexString).append("] local file=[")
								.append(getFilesDir().getAbsolutePath()).append("/").append(strLocalFile).append("]")
								.toString());
		        	if( strMD5.equalsIgnoreCase(hexString) ) {
						//download verified.
						mHandler.post(mDownloadComplete);
						return;
		        	} else {
		        		logger.e(new StringBuilder("Download Error: md5 failed.").append(" expect=").append(strMD5).append("finally=").append(hexString).toString());
		        	}
				} else {
					logger.e(new StringBuilder("Download Error: file size mismatch:").append(" expected:").append(nFileSize)
							.append(" finally:").append(nTotal).toString());
				}
			} catch (Exception ex ) {
	    		logger.e("Download file error");
			}
			
			//local cache file invalid. delete it
			try {
				// Re-read from preferences because the variables in the try block are out of scope
				// here.
				String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
	    		if( !strLocalFile.equals("") ) {
	    			deleteFile(strLocalFile);
	    		}
			} catch (Exception e) {
			}

			//some error occurs. notify 
			mHandler.post(mDownloadError);
		}
	};
	
	/**
	 * Runs on the main thread and pushes a DOWNLOADING notification only for values strictly
	 * between 0 and 100 that exceed the last one shown. Reaching 100 resets prog to -1 so the next
	 * download starts fresh.
	 */
	private Runnable mDownloadProgress = new Runnable() {
		int prog = -1;
		public void run() {
			if( smProgress>0 && smProgress<100 && prog<smProgress ) {
				prog = smProgress;
				logger.v("download update file: "+smProgress+" %");
				updateNotify(UPDATE_STATE_DOWNLOADING, smProgress);
			}
			
			if( smProgress == 100 )
				prog = -1;
		}
	};

	/**
	 * Marks the verified download, which lets a later notification tap install it, and ends the
	 * service.
	 */
	private Runnable mDownloadComplete = new Runnable() {
		public void run() {
			smProgress = 100;
			logger.v("download update file complete.");
			updateNotify(UPDATE_STATE_DOWNLOADED, 0);
			UpdaterSvc.this.stopSelf();
		}
	};
	
	private Runnable mDownloadCanceled = new Runnable() {
		public void run() {
			logger.e("download update file cancelled.");
			// Clears the flag so a later restart of the download is not cancelled at once.
			mTerminateDownload = false;
			smProgress = 0;
			updateNotify(UPDATE_STATE_FOUND, 0);
			UpdaterSvc.this.stopSelf();
		}
	};
	
	private Runnable mDownloadError = new Runnable() {
		public void run() {
			logger.e("download update file error.");
			smProgress = 0;
			updateNotify(UPDATE_STATE_DOWNLOADFAILED, 0);
			UpdaterSvc.this.stopSelf();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is driven only through start intents.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		logger.v("onStart ====================");

		if( mIsServiceRunning ) {
			//already running. Ignore the second start intent
			logger.v("Another update is running. terminate current");
			// A start that arrives while another onStart run has not finished is dropped by
			// stopping the service.
			this.stopSelf();
		} else {
			//previous launch is over. mark current as running
			mIsServiceRunning = true;
			
			super.onStart(intent, startId);
			
			mSP = this.getSharedPreferences("ZhaoYouDian", Context.MODE_PRIVATE);
			// A start intent without the extra is treated as a normal launch.
			int startup_type = intent.getIntExtra(STARTUP_TYPE, STARTUP_TYPE_NORMAL);
			int state_from_pref = mSP.getInt(UPDATE_STATE, UpdaterSvc.UPDATE_STATE_NORMAL);
			
			switch( startup_type ) {
			case STARTUP_TYPE_BOOT: {
				//In boot, show the notification for the stored state again
				updateNotify(-1, 0);
				break;
			}
			case STARTUP_TYPE_NORMAL: {
				//normal launch
				clearNotifyIfNeeded();
				
				// A stored DOWNLOADING state with no live thread means the earlier download ended
				// without updating state, so it is restarted.
				if( state_from_pref == UpdaterSvc.UPDATE_STATE_DOWNLOADING ) {
		    		if( mThreadDownloadFile.isAlive() ) {
		    			logger.v("another update download is in progress. cancel current");
		    		} else {
		    			logger.v("INFO: download file thread found terminated while state is UPDATE_STATE_DOWNLOADING - STARTUP_TYPE_NORMAL. restart downloading task...");
		    			mTerminateDownload = false;
		    			mThreadDownloadFile.start();
		    		}
				} else if( isOutOfDate(this) ) {
	        		//not in downloading state, fetch update info
					if( mThreadCheckUpdate.isAlive() ) {
						logger.v("Another check update is in progress. cancel current one");
						UpdaterSvc.this.stopSelf();
						// Returning skips the final stopSelf so the check thread can finish; it
						// stops the service itself.
						return;
					} else {
						logger.v("update info expired. get from network");
		    			mThreadCheckUpdate.start();
						return;
					}
	        	} else {
	        		logger.v("update info is valid. do not get from network.");
	        	}
				break;
			}
			case STARTUP_TYPE_NOTIFICATION: {
				//notification clicked
				switch( state_from_pref ) {
				case UpdaterSvc.UPDATE_STATE_FOUND:{
					logger.v("state: UPDATE_STATE_FOUND");
		    		// Shows 0 percent at once so the tap has visible feedback before the first
		    		// progress post.
		    		if( !mThreadDownloadFile.isAlive() ) {
		    			updateNotify(UPDATE_STATE_DOWNLOADING, 0);
		    			mThreadDownloadFile.start();
		    		}
					break;
				}

				case UpdaterSvc.UPDATE_STATE_DOWNLOADING: {
					//update downloading, cancel this download
					logger.v("state: UPDATE_STATE_DOWNLOADING");
		    		if( mThreadDownloadFile.isAlive() ) {
		    			logger.v("now cancelling download...");
						// The download thread sees this after its next chunk and cancels.
						mTerminateDownload = true;
		    		} else {
		    			logger.v("INFO: download file thread found terminated while state is UPDATE_STATE_DOWNLOADING. restart downloading...");
		    			mTerminateDownload = false;
		    			mThreadDownloadFile.start();
		    		}
					break;
				}

				case UpdaterSvc.UPDATE_STATE_DOWNLOADED: {
					//in downloaded state, udpate notification has been clicked. prompt user for install
					logger.v("state: UPDATE_STATE_DOWNLOADED - now perform install");
					if( isUpdateDownloaded() ) {

						// A value of 0 means installs from unknown sources are off, so the user is
						// sent to a dialog instead of the installer.
						int result = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);		
						if(result == 0){
							//no permission to allow non-market app install
							logger.v("Device do not allow non-market apps. ask user to change");
							Intent intentChangeAppSettings = new Intent(this, DialogWrapper.class);
							intentChangeAppSettings.putExtra(DialogWrapper.DIALOG_ID, DialogWrapper.DIALOG_CHANGE_NON_MARKET_APP);
							intentChangeAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentChangeAppSettings);
						} else {
							String strPath = getFilesDir().getAbsolutePath();
							// Builds the absolute path in app-private files; the name comes from
							// the stored cache name.
							String strLocalFile = new StringBuilder(strPath).append("/")
									.append(mSP.getString(UPDATE_INFO_LOCALFILE, "")).toString();
							logger.v("Performing install: file="+strLocalFile);
							Util.InstallAPK(this, strLocalFile);
						}
					} else {
						//File error: downloaded apk missing or invalid. 
						logger.e("Unable to install. reset update state");
						Intent intentUpdateFileError = new Intent(this, DialogWrapper.class);
						intentUpdateFileError.putExtra(DialogWrapper.DIALOG_ID, DialogWrapper.DIALOG_UPDATE_FILE_ERROR);
						intentUpdateFileError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentUpdateFileError);

						String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
		        		if( !strLocalFile.equals("") ) {
		        			logger.v("Install update apk error. delete it: "+strLocalFile);
		        			deleteFile(strLocalFile);
		        		}
						// Wipes all update metadata, the last check time included, so the next
						// normal start refetches the feed immediately.
						SharedPreferences.Editor editor = mSP.edit();
						editor.remove("update_state_display_counter");
						editor.remove(UPDATE_LAST_TIME);
						editor.remove(UPDATE_INFO_VER);					
						editor.remove(UPDATE_INFO_VER_NAME);				
						editor.remove(UPDATE_INFO_URL);
						editor.remove(UPDATE_INFO_MD5);					
						editor.remove(UPDATE_INFO_FILESIZE);				
						editor.remove(UPDATE_INFO_TIMESTAMP);				
						editor.remove(UPDATE_INFO_DESC_DISPLAY);			
						editor.remove(UPDATE_INFO_DESC_DETAIL);
						editor.remove(UPDATE_INFO_SPLIT);
						editor.remove(UPDATE_INFO_LOCALFILE);
	
						editor.commit();
		    			updateNotify(UPDATE_STATE_NORMAL, 0);
					}
					break;
				}

				case UpdaterSvc.UPDATE_STATE_DOWNLOADFAILED: {
					logger.v("state: UPDATE_STATE_DOWNLOADFAILED");
		    		if( !mThreadDownloadFile.isAlive() ) {
		    			updateNotify(UPDATE_STATE_DOWNLOADING, 0);
			    		mThreadDownloadFile.start();
		    		}
					break;
				}
				}
			}
			}
			//a running download keeps the service, so a later tap reaches it; its end stops the service
			mIsServiceRunning = false;
			// A running download keeps the service alive so a later tap reaches it and can cancel;
			// the download's end Runnable stops the service.
			if( !mThreadDownloadFile.isAlive() )
				this.stopSelf();
		}
	}
	
	/**
	 * Persists newState, or re-uses the stored state when newState is negative. It shows or
	 * cancels the notification, then broadcasts the state. Non-normal states are shown only while
	 * the display counter is below Constants.MAX_SHOW_UPDATE_COUNT, and the counter resets to 0
	 * whenever the state changes.
	 */
	private void updateNotify(int newState, int progress) {
		NotificationManager notifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		SharedPreferences.Editor editor = mSP.edit();
		if( newState<0 ) {
			newState = mSP.getInt(UPDATE_STATE, UPDATE_STATE_NORMAL);
		} else {
			//store new state
			editor.putInt(UPDATE_STATE, newState);
		}

		if( newState != UPDATE_STATE_DOWNLOADING ) 
			logger.v("Update state changed to: "+newState);
		
		if( newState != UPDATE_STATE_NORMAL ) {
			// Reads the previous state, because the put above is not visible in mSP until the
			// commit at the end.
			int oldState = mSP.getInt(UPDATE_STATE, -1);
			int oldStateCount = mSP.getInt("update_state_display_counter", 0);
			if( oldState != newState ) {
				logger.v("update state changed. reset counter to 0");
				editor.putInt("update_state_display_counter", 0);
				oldStateCount = 0;
			}
			logger.v("Update state: old_state="+oldState+" new_state="+newState+"display_count="+oldStateCount);
			if( oldStateCount < Constants.MAX_SHOW_UPDATE_COUNT ) {
				Notification notification = this.createNotify(newState, progress);
				if( notification != null )
					notifyMgr.notify(R.string.update, notification);
				// Keeps the service in the foreground only while downloading.
				this.setForeground(newState==UPDATE_STATE_DOWNLOADING);
			}
		} else {
			int currentVer = Util.getApkVersion(this);
    		// Returning to normal records the installed version as the known one, so an older
    		// known version cannot block a future update.
    		editor.putInt(UPDATE_INFO_VER, currentVer);
			notifyMgr.cancel(R.string.update);
		}
		editor.commit();
		
		//send broadcast
		Intent intent = new Intent("{25E70921-A4CC-4822-892E-0F53999C0568}");
		intent.putExtra(UPDATE_STATE, newState);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns null for the normal state; for other states it builds a notification whose tap
	 * restarts this service as a notification start.
	 */
	private Notification createNotify(int state, int progress) {
		Notification notification;
		String desc;
		if( state == UPDATE_STATE_NORMAL ) {
			notification = null;
		} else { 
			notification = new Notification();
			Intent intent = new Intent(this, UpdaterSvc.class);
			intent.putExtra(UpdaterSvc.STARTUP_TYPE, STARTUP_TYPE_NOTIFICATION);
			// onStart reads the state from preferences rather than from this extra.
			intent.putExtra(UpdaterSvc.UPDATE_STATE, state);
			PendingIntent contentIntent = PendingIntent.getService(
					this,
					0 /* no requestCode */,
					intent,
					0 /* no flags */);
			String title = new StringBuilder(getString(R.string.update)).append(": ")
						.append(getString(R.string.app_name))
						.toString();
			desc = "";
			switch( state ) {
			case UPDATE_STATE_FOUND:
				desc = new StringBuilder(getString(R.string.update_available)).append(": ")
						.append(mSP.getString(UpdaterSvc.UPDATE_INFO_DESC_DISPLAY, ""))
						.toString();
				break;

			case UPDATE_STATE_DOWNLOADING:
				desc = new StringBuilder(getString(R.string.update_downloading)).append(": ").append(progress).append(" %").toString();
				// A download in progress cannot be swiped away; it stays until the state changes.
				notification.flags |= Notification.FLAG_NO_CLEAR;
				break;

			case UPDATE_STATE_DOWNLOADED:
				desc = getString(R.string.update_downloaded);
				break;

			case UPDATE_STATE_DOWNLOADFAILED:
				desc = getString(R.string.update_downloadfailed);
				break;
			}

			notification.icon = R.drawable.shortcut;
			notification.setLatestEventInfo(this, title, desc, contentIntent);
			notification.defaults = 0;
		}
		return notification;
	}

	/**
	 * Re-hashes the whole cached file and returns true only when its length and MD5 match the
	 * stored metadata; any exception, e.g. a missing file, yields false.
	 */
	private boolean isUpdateDownloaded() {
    	String strUrl, strMD5, strLocalFile;
    	int nFileSize;
		try {
    		strUrl = mSP.getString(UPDATE_INFO_URL, "");
    		strMD5 = mSP.getString(UPDATE_INFO_MD5, "");
    		nFileSize = mSP.getInt(UPDATE_INFO_FILESIZE, 0);
			strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
		
			MessageDigest digest = MessageDigest.getInstance("MD5");
			FileInputStream stream = this.openFileInput(strLocalFile); 
			if( stream != null ) {
		    	byte[] buffer = new byte[0x8000];
	    		int nTotal = 0;
		    	int nBytesRead;
		    	do {
		    		nBytesRead = stream.read(buffer);
		    		if( nBytesRead > 0 ) {
		            	nTotal += nBytesRead;
						digest.update(buffer, 0, nBytesRead);
		    		}
		    	} while ( nBytesRead != -1 );
		    	byte[] messageDigest = digest.digest();
				String hexString = Util.binaryToHexString(messageDigest);
				if( nTotal==nFileSize && strMD5.equalsIgnoreCase(hexString) ) {
					logger.v("File already download: file from "+strUrl+" MD5="+strMD5+" Size="+nFileSize+" local file="+strLocalFile);
	            	return true;
				} 
			}
		} catch( Exception ex ) {	};
		return false;
	}

	/**
	 * Hides the notification once it has reached its display limit.
	 */
	private void clearNotifyIfNeeded() {
		int count = mSP.getInt("update_state_display_counter", 0);
		if( count >= Constants.MAX_SHOW_UPDATE_COUNT ) {
			//display limit reached. hide notification.
			NotificationManager notifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notifyMgr.cancel(R.string.update);
		}
	}
	
    /**
     * Static so other components can ask whether a new check is due without starting the service.
     */
    static public boolean isOutOfDate(Context ctx) {
    	SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian", Context.MODE_PRIVATE);
    	int updateInterval = sp.getInt(UPDATE_INTERVAL, 7);
    	Long lastUpdate = sp.getLong(UPDATE_LAST_TIME, 0);
    	Long currentTime = System.currentTimeMillis();
    	updateInterval = 1;
    	// Elapsed milliseconds since the last stored check are compared with whole days; with no
    	// stored time the default 0 makes any current clock value count as out of date.
    	return currentTime - lastUpdate > DAY_MILLI_SECONDS * updateInterval;
    }
    
}
