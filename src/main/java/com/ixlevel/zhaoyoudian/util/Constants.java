/*
 * Holds the app's shared values as static fields of one class with no methods: numeric action and
 * return codes, intent action strings, server endpoint paths with their query and reply keys,
 * stored-setting keys, size and length limits, colors and screen pixel counts. Endpoint paths are
 * relative and end in '?', while HOST picks the base URL at run time. HOST, isPressTest and SPACE
 * are the only non-final fields, so a write to one is seen by every later reader in the process.
 * Several groups reuse the same numbers or text, so a value only has meaning beside the group it
 * is compared with.
 */
package com.ixlevel.zhaoyoudian.util;

/**
 * Only static fields are declared and there is no explicit constructor, so Java supplies a public
 * no-argument one; an instance would carry no state of its own.
 */
public class Constants {

    public static final String APP_NAME = "ZhaoYouDian";
    /**
     * These digit strings stay as String because 12 and 14 digits are beyond int's ten-digit
     * range, and as text their digits and length are kept exactly.
     */
    public final static String CMCC_NO = "106575000103";
    public final static String NOT_CMCC = "10690095011107";
  
    /**
     * MNC values are two-digit strings, so a leading zero such as in "02" survives and comparison
     * must be by string equality, not numeric value.
     */
    public final static String MNC_CMCC = "02";// 中国移动
    /**
     * This is a second value under the MNC_CMCC prefix, so the shown constants give that prefix
     * two codes, "02" and "00".
     */
    public final static String MNC_CMCC1="00";
    public final static String MNC_LIANTONG_GSM = "01";// 中国联通GSM
    public final static String MNC_DIANXIN = "03";// 中国电信
    
    
    /**
     * Action strings only match when sender and receiver use the exact same text, so both sides
     * should refer to these constants rather than copies.
     */
    public final static String INTENT_ACTION_FINISHLOGIN = "com.ixlevel.intent.action.Finishlogin";
    public final static String INTENT_ACTION_WALKINOK = "com.ixlevel.intent.action.WalkinOK";
    public final static String INTENT_ACTION_UPDATEWALKIN = "com.ixlevel.intent.action.UpdateWalkin";
    public final static String INTENT_ACTION_RESET_DATA = "com.ixlevel.intent.action.ResetData";
    public final static String INTENT_ACTION_UPDATETREASURE = "com.ixlevel.intent.action.UpdateTreasure";

    /**
     * Key for the extra carried with these intents; reader and writer must agree on the text
     * "massage" exactly as written.
     */
    public final static String INTENT_MSG = "massage";

    /**
     * Despite the INTENT_ACOUNT_ prefix these are action strings of the same form as the
     * INTENT_ACTION_ group above.
     */
    public final static String INTENT_ACOUNT_UPDATESCORE = "com.ixlevel.intent.action.UpdateScore";
    public final static String INTENT_ACOUNT_VERIFIED = "com.ixlevel.intent.action.AcountVerified";

    public final static String INTENT_VERSION_UPDATE = "com.ixlevel.zhaoyoudian.VERSION_UPDATE";

    /**
     * Action types run from 0 to 45 with no gaps or repeats, so each identifies one request kind;
     * they pair with the METHOD_ paths by name only, not by position.
     */
    public static final int ACTION_TYPE_LOGIN = 0;
    public static final int ACTION_TYPE_REGIST = 1;
    public static final int ACTION_TYPE_ACTIVE = 2;
    public static final int ACTION_TYPE_GET_MY_BONUS = 3;
    public static final int ACTION_TYPE_GET_MY_GIFT = 4;
    public static final int ACTION_TYPE_GET_MY_TRACE = 5;
    public static final int ACTION_TYPE_GET_MY_MEDAL = 6;
    public static final int ACTION_TYPE_USE_BONUS = 7;
    public static final int ACTION_TYPE_GET_TASK_LIST = 8;
    public static final int ACTION_TYPE_LOCATE_BY_CELLID = 9;
    public static final int ACTION_TYPE_GET_ALL_TREASURE_LIST = 10;
    public static final int ACTION_TYPE_GET_TREASURE_LIST_ONESHOP = 11;
    public static final int ACTION_TYPE_GET_OFFER_ONESHOP = 12;
    public static final int ACTION_TYPE_CHECKIN = 13;
    public static final int ACTION_TYPE_GET_PROP = 14;
    public static final int ACTION_TYPE_GET_BRAND_LIST_ONESHOP = 15;
    public static final int ACTION_TYPE_GET_FANS_COMMENTS = 16;
    public static final int ACTION_TYPE_JOIN_FANS = 17;
    public static final int ACTION_TYPE_SEND_COMMENTS = 18;
    public static final int ACTION_TYPE_GET_ALL_GIFT_LIST = 19;
    public static final int ACTION_TYPE_EXCHANGE_GIFT = 20;
    public static final int ACTION_TYPE_LOCATE_BY_KD = 21;
    public static final int ACTION_TYPE_CHECK_VERIFT = 22;
    public static final int ACTION_TYPE_LOGOUT = 23;
    public static final int ACTION_TYPE_MODIFY_PASSWD = 24;
    /**
     * This one and ACTION_TYPE_FIND_PROP are byte, not int; a byte widens to int, so it still
     * compares equal to an int holding 25.
     */
    public static final byte ACTION_TYPE_FIND_TREASURE = 25;
    public static final int ACTION_TYPE_RESET_PASSWD = 26;
    public static final int ACTION_TYPE_JUSTPLAY = 27;
    public static final int ACTION_TYPE_GET_ALL_MEDAL = 28;
    public static final int ACTION_TYPE_GET_COUPON = 29;
    public static final int ACTION_TYPE_GET_MSGS = 30;
    public static final int ACTION_TYPE_UPLOAD_PHOTO = 31;
    public static final int ACTION_TYPE_DETECT_KUDIAN = 32;
    public static final int ACTION_TYPE_POST_SUGGEST = 33;
    public static final int ACTION_TYPE_CLEAR_ACTIVE = 34;
    public static final int ACTION_TYPE_MORE_DISTRICT = 35;
    public static final int ACTION_TYPE_GET_DIANPING_LIST=36;
    public static final int ACTION_TYPE_SCAN_TREASURE=37;
    public static final byte ACTION_TYPE_FIND_PROP=38;
    public static final int ACTION_TYPE_ACTIVE_PHONENUM=39;
    public static final int ACTION_TYPE_ACTIVE_ACCOUNT=40;
    public static final int ACTION_TYPE_UPDATE_WEIBO_SETTING = 41;
    public static final int ACTION_TYPE_SHARE_WEIBO = 42;
    public static final int ACTION_TYPE_SEARCH_POI = 43;
    public static final int ACTION_TYPE_GET_SMFLOOR = 44;
    public static final int ACTION_TYPE_GET_SHOPPINGMALL_VENDOR = 45;
    
    
    /**
     * Server return codes above 127 are int because they do not fit in a byte, whose range is -128
     * to 127.
     */
    public static final int RETURN_NOTWALKIN_SCAN = 201;
    public static final int RETURN_SCANED_TODAY = 200;
    public static final int RETURN_NOTHISTREASURE = 203;
    /**
     * 17 is also RETURN_CODE_GETCODE_MAXTIME below, so a reply code of 17 matches both names.
     */
    public static final int RETURN_MAXSMS = 17;
    public static final int RETURN_CODE_INVILIDATA = 8;
    public static final int RETURN_CODE_DUPACOUNT = 15;
    public static final int RETURN_CODE_WALKIN_NOTREGIST = 450;
    public static final int RETURN_CODE_WALKIN_NOTACTIVE = 451;

    public static final int RETURN_CODE_PROPGETED = 300;
    public static final int RETURN_CODE_LEVELLOW = 301;
    public static final int RETURN_CODE_NO_GIFT = 600;
    public static final int RETURN_CODE_WALKINED = 18;//当日已签到

    /**
     * These two share the 800 range, separate from the 200, 300, 450 and 600 groups.
     */
    public static final int RETURN_CODE_NOTWALKINED_GETCOUPON=801;
    public static final int RETURN_CODE_WALKINEDCOUPON_OK=802;
    
    /**
     * The absolute path ends with '/', so a file name plus JPG or PNG can be appended directly,
     * e.g. DIR_THUMBNAIL + "a" + JPG.
     */
    public static final String DIR_THUMBNAIL = "/data/data/com.ixlevel.zhaoyoudian/.thumbnail/";
    public static final String JPG = ".jpg";
    public static final String PNG = ".png";

    /**
     * In milliseconds: 1000 * 60 * 3 = 180000, far inside int range.
     */
    public static final int THREE_MINUTES = 1000 * 60 * 3;

    /**
     * Keys for remembered flags and values; each text is distinct within this group so stored
     * entries do not overwrite each other.
     */
    public static final String FIRST_LAUNCH = "firstlaunch";
    public static final String FIRSTIN_DISTRICTS = "firstindistrict";
    public static final String FIRSTIN_BONUS = "firstinbonus";
    public static final String FIRSTIN_TREASURESCAN="firstintreasurescan";

    public static final String LOGIN_STATUS = "loginstatus";
    public static final String POSITIONS = "positions";
    public static final String KUDIAN_CODE="kudian_code";

    public static final String LAST_MSG_ID = "lastmsgid";
    public static final String UNREAD_MSG = "unreadmsgcount";

    /**
     * Upper bound of 3 for concurrent bitmap-loading threads.
     */
    public static final int MAX_LOADBITMAP_THREAD_COUNT = 3;

    public final static int MAX_ACCOUNT_LENGTH = 64;
    /**
     * 131072 is 128 × 1024.
     */
    public final static int MAX_HOTWORDS_FILE_SIZE = 131072;
    /**
     * A separate limit of 110 for comments, below DIANPINGCHANGDU's 136.
     */
    public final static int MAX_COMMENT_LENGTH = 110;

    /**
     * The byte codes 0 to 7, 12, 17 and 20 are compared with a reply's numeric code; -1 is held
     * locally and sits outside the server range used here.
     */
    public static final byte RETURN_CODE_INVALID = -1;// 数据尚未取得
    public static final byte RETURN_CODE_OK = 0;
    public static final byte RETURN_CODE_SSID_EXPIRE = 1;
    public static final byte RETURN_CODE_AUTHORITY_ERROR = 2;
    public static final byte RETURN_CODE_SERVER_ERROR = 3;
    public static final byte RETURN_CODE_PHONENUM_REPEAT = 4;
    public static final byte RETURN_CODE_EMAIL_REPEAT = 5;
    public static final byte RETURN_CODE_BOTH_REPEAT = 6;
    public static final byte RETURN_CODE_FORMAT_ERROR = 7;
    public static final byte RETURN_CODE_PASSED_WRONG = 12;

    /**
     * 17 duplicates the int RETURN_MAXSMS above.
     */
    public static final byte RETURN_CODE_GETCODE_MAXTIME = 17;
    public static final byte RETURN_CODE_GETCODE_DUP = 20;

    /**
     * Message codes for handler dispatch; MSG_SHOW_MSG below is also 0, so it can only be told
     * apart from MSG_FIND_KUDIAN_OK by which handler receives it.
     */
    public static final int MSG_FIND_KUDIAN_OK = 0;
    public static final int MSG_FIND_KUDIAN_TIMEOUT = 1;
    public static final int MSG_REFRSH_KUDIANLOG = 2;
    public static final int MSG_SHOW_MSG = 0;

    /**
     * Both base URLs end with '/', so a METHOD_ path such as "u_login.do?" can be appended without
     * a separator.
     */
    public final static String OFFICAIL_URL="http://api.example/";
    
    public final static String TEST_URL="http://test.example/";
    
    /**
     * Not final, so unlike the final String constants, which Java inlines into callers at compile
     * time, HOST is read at run time; assigning TEST_URL here redirects every endpoint built after
     * the change.
     */
    public static String HOST=Constants.OFFICAIL_URL;
    
    /**
     * A final boolean constant, so Java treats it as a compile-time constant and code guarded by
     * it can be dropped at compile time when false.
     */
    public final static boolean SUPPORT_MAP=true;
    
    /**
     * Each path ends in '?', so "key=value" pairs built from the PARAMETER_ names can follow
     * directly, e.g. HOST + METHOD_LOGIN + "account=...".
     */
    public final static String METHOD_LOGIN = "u_login.do?";
    public final static String METHOD_REG = "u_regaccount.do?";
    public final static String METHOD_ACTIVE_PHONENUM = "u_sendactivationcode.do?";
    public final static String METHOD_ACTIVE_ACCOUNT = "u_activeaccount.do?";
    public final static String METHOD_GET_MY_BONUS = "u_getbonuslist.do?";
    public final static String METHOD_GET_MY_GIFT = "u_gifthistory.do?";
    public final static String METHOD_GET_MY_TRACE = "u_mytrace.do?";
    public final static String METHOD_GET_MY_MEDAL = "u_showmymedal.do?";
    public final static String METHOD_USE_BONUS="u_openbonus.do?";
    public final static String METHOD_GET_TASK_LIST = "u_tasklist.do?";
    /**
     * Same text as METHOD_SEARCH_POI below, so both names reach the same endpoint.
     */
    public final static String METHOD_LOCATE_BY_CELLID = "u_searchpoi.do?";
    public final static String METHOD_GET_ALL_TREASURE = "u_treasurelist.do?";
    public final static String METHOD_GET_TREASURE_ONESHOP = "u_vendortreasurelist.do?";
    public final static String METHOD_GET_KUDIAN_OFFER = "u_showvendormainpage.do?";
    public final static String METHOD_GET_KUDIAN_TREASURE = "u_getkudiantreasure.do?";
    public final static String METHOD_CHECK_IN = "u_checkin.do?";
    public final static String METHOD_GET_PROP = "u_getprop.do?";
    public final static String METHOD_GET_SM_FLOORS = "u_showsmfloors.do?";
    public final static String METHOD_GET_SM_VENDORS = "u_showsmvendors.do?";
    public final static String METHOD_GET_BRAND_LIST = "u_getbrandlist.do?";
    public final static String METHOD_GET_FANS_COMMENTS = "u_getfanscomments.do?";
    public final static String METHOD_JOIN_FANS = "u_joinfans.do?";
    public final static String METHOD_SEND_COMMENTS = "u_fanspostcomment.do?";
    public final static String METHOD_GET_ALL_GIFT = "u_giftlist.do?";
    public final static String METHOD_GET_GIFT = "u_getgift.do?";
    public final static String METHOD_CHECK_ACTIVE = "u_checkactivation.do?";
    public final static String METHOD_LOGOUT = "u_logout.do?";
    /**
     * The value, not the name, sets the endpoint: METHOD_MODIFY_PASSED goes to u_updatepasswd and
     * METHOD_UPDATE_PASSWD to u_resetpasswd.
     */
    public final static String METHOD_MODIFY_PASSED = "u_updatepasswd.do?";
    public final static String METHOD_UPDATE_PASSWD = "u_resetpasswd.do?";
    public final static String METHOD_FIND_TREASURE = "u_findtreasure.do?";
    public final static String METHOD_GET_ALL_MEDAL = "u_showallmedal.do?";
    public final static String METHOD_GET_COUPON = "u_getcoupon.do?";
    public static final String METHOD_GET_MESSAGE="u_getmessage.do?";
    public static final String METHOD_UPLOAD_PHOTO="u_uploadportrait.do?";
    public static final String METHOD_DETECT_KUDIAN="u_kdfixposition.do?";
    public static final String METHOD_SEND_SUGGEST="u_submitfeedback.do?";
    public static final String METHOD_CLEAR_ACTIVE="u_resetactivation.do?";
    public static final String METHOD_GET_DIANPINGS="u_getnfcomments.do?";
    public static final String METHOD_SCAN_TREASURE="u_scantreasure.do?";
    public static final String METHOD_FIND_PROP="u_findprop.do?";
    public static final String METHOD_BIND_SINA = "u_bindsinaweibo.do?";
    public static final String METHOD_UPDATE_WEIBO_SETTING="u_updateweibosetting.do?";
    public static final String METHOD_SHARE_WEIBO = "u_sharezyd2sinawb.do?";
    public static final String METHOD_SEARCH_POI="u_searchpoi.do?";
    

    /**
     * Query parameter names sent with requests; the server matches them by exact text.
     */
    public final static String PARAMETER_MOBILENUM = "mobile_number";
    public final static String PARAMETER_IMEI = "imei";
    public final static String PARAMETER_ACTIVECODE="activecode";
    public final static String PARAMETER_BARCODE="barcode";
    public final static String PARAMETER_LAC = "lac";
    public final static String PARAMETER_CELLID = "cellid";
    public final static String PARAMETER_MNC = "mnc";
    public final static String PARAMETER_WIFI_SSID = "wifissid";
    public final static String PARAMETER_WIFI_BSSID = "wifibssid";
    public final static String PARAMETER_WIFI_LEVEL = "wifilevel";

    public final static String PARAMETER_ACOUNT = "account";
    public final static String PARAMETER_PASSWD = "passwd";

    public final static String PARAMETER_NAME = "name";
    public final static String PARAMETER_NICKNAME = "nick_name";
    public final static String PARAMETER_GENDER = "gender";
    public final static String PARAMETER_OFFSET = "offset";
    public final static String PARAMETER_COUPONID = "couponid";

    public final static String PARAMETER_VENDOR_ID = "vendor_id";

    public final static String PARAMETER_KUDIAN="kd_code";

    public final static String PARAMETER_PN="pn";
    public final static String PARAMETER_NEXT_PN="nextpn";
    public static final String PARAMETER_BRAND_ID = "brand_id";
    public static final String PARAMETER_EXPIC="extra_picture";
    public static final String PARAMETER_EMAIL="email";
    public static final String PARAMETER_LOCATE_FAILED="failed";
    public static final String PARAMETER_COOPERATION="qttype";
    /**
     * Values for the qttype parameter above.
     */
    public static final int UNCOOPERATION=1;
    public static final int COOPERATION=2;
    public static final String PARAMETER_PHONENUMBER="phonenum";
    public static final String PARAMETER_ACTIVE_CODE="code";
    public static final String PARAMETER_SSID = "ssid";

    /**
     * Keys read from server replies; several share text with other groups, e.g. RETURN_NAME and
     * PARAMETER_NAME are both "name", and RETURN_PN and PARAMETER_PN are both "pn".
     */
    public static final String RETURN_GIFT = "gift";
    public static final String RETURN_TRAFIC = "traffic";
    public static final String RETURN_TREASURE = "treasure";
    public static final String RETURN_VENDOR = "vendor";
    public static final String RETURN_MEDAL = "medal";
    public static final String RETURN_BARPERCENT = "barpercent";
    public static final String RETURN_GRADE = "grade";
    public static final String RETURN_ROOT = "root";
    public static final String RETURN_CHECKIN = "checkin";
    public static final String RETURN_TASK = "task";
    public static final String RETURN_PROP = "prop";
    public static final String RETURN_BUCKS = "bucks";
    public static final String RETURN_WALKIN = "walkin";
    public static final String RETURN_EFFECTIVE = "effective";
    public static final String RETURN_REWARDTYPE = "reward_type";
    public static final String RETURN_INFO = "info";
    public static final String RETURN_SCORE = "score";
    public static final String RETURN_EXPIRED = "expired";
    /**
     * Key of the numeric reply code that the RETURN_CODE_ values are compared with.
     */
    public static final String RETURN_CODE = "rc";

    public static final String RETURN_LEVEL = "level";
    public static final String RETURN_TITLE = "title";
    public static final String RETURN_CARD = "card";
    public static final String RETURN_DESCRIPTION = "description";
    public static final String RETURN_TIME = "time";
    public static final String RETURN_DATE = "date";
    public static final String RETURN_BONUS = "bonus";
    public static final String RETURN_LOCATION = "location";
    public static final String RETURN_NAME = "name";
    public static final String RETURN_SCANTYPE = "scan_type";
    public static final String RETURN_DISCOUNT = "discount";
    public static final String RETURN_PHONE = "phone";
    public static final String RETURN_ADDRESS = "address";
    public static final String RETURN_SHOPHOURS = "shop_hours";
    public static final String RETURN_ID = "id";
    public static final String RETURN_LATITUDE = "latitude";
    public static final String RETURN_LONGTITUDE = "longitude";
    public static final String RETURN_LOGO = "logo";
    public static final String RETURN_PORTRAIT = "portrait";
    public static final String RETURN_PROFILE = "profile";
    public static final String RETURN_INVALID_PICTURE = "invalid_picture";
    public static final String RETURN_BIG_INVALID_PICTURE="invalid_big_picture";
    public static final String RETURN_PICTURE="picture";
    public static final String RETURN_BIG_PICTURE="big_picture";
    public static final String RETURN_ACTIVATION="activation";
    public static final String RETURN_ACTIVE="active";
    public static final String RETURN_WEIBO_SETTING="weibo_setting";
    public static final String RETURN_WEIBO_BIND="weibo";
    
    public static final String RETURN_CATEGORY="category";
    public static final String RETURN_RN="rn";
    public static final String RETURN_PN="pn";
    public static final String RETURN_COMMENT="comment";
    public static final String RETURN_CONTENT="content";
    public static final String RETURN_ENNAME = "enname";
    public static final String RETURN_VENNAME = "vendor_name";

    public static final String RETURN_MESSAGE="message";
    public static final String RETURN_MSG="msg";
    public static final String RETURN_TEXT="text";
    public static final String RETURN_TYPE="type";
    public static final String RETURN_KEYWORD="keyword";
    public static final String RETURN_POSITION="position";
    public static final String RETURN_SHOPPINGMALL="shoppingmall";
    public static final String RETURN_REDEEM_MSG="redeem_msg";
    public static final String RETURN_TUIJIAN_COUNT="topnum";
    public static final String RETURN_SSID="ssid";

    /**
     * SSID, RETURN_SSID and PARAMETER_SSID all hold "ssid", so they can stand in for one another.
     */
    public static final String SSID = "ssid";
    public static final String VENDOR = "vendor";
    public static final String PASSWD = "password";

    /**
     * 1024 * 9 = 9216, used as a photo size bound.
     */
    public static final int MAX_PHOTO_SIZE=1024*9;
    
    /**
     * Mutable static flag with default false; any writer changes it for all readers in the
     * process.
     */
    public static boolean isPressTest=false;

	/**
	 * Action text with a counter key and a limit of 7 kept beside it.
	 */
	public static final String ACTION_UPDATE_STATE_CHANGE = "{25E70921-A4CC-4822-892E-0F53999C0568}";
    
	public static final String UPDATE_STATE_DISPLAY_COUNTER = "update_state_display_counter";
	public static final int MAX_SHOW_UPDATE_COUNT = 7;
	
	/**
	 * A length of 136, distinct from MAX_COMMENT_LENGTH's 110.
	 */
	public static final int DIANPINGCHANGDU=136;

    /**
     * Header name and proxy address; the proxy string is host and port together, so splitting at
     * ':' gives port 80.
     */
    public static final String WAP_HOST="X-Online-Host";
    public static final String WAP_PROXY="10.0.0.172:80";
    /**
     * Typed as CharSequence so they can be passed to String.contains, which takes a CharSequence.
     */
    public static final CharSequence CMCC_WAP_PACKAGE="text/vnd.wap.wml";
    public static final String UELENCODED="application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE="Content-Type";
    public static final String ENCODING_TYPE="Content-Encoding";
    public static final CharSequence TYPE_GZIP="gzip";
    /**
     * Not final, so unlike the constants above it can be reassigned at run time.
     */
    public static String SPACE=" ";

    /*最近一次告知签到成功的当日累计签到情况@param 1当日虚拟货币 2当日积分 3当日道具 4当日已签到*/
    public static final int CHECKIN_IN_24HOUR=0;
    /**
     * Values 1 to 4 follow the order given in the comment above; CHECKIN_IN_24HOUR sits apart at
     * 0.
     */
    public static final int CHECKIN_TYPE_BUCKS=1;
    public static final int CHECKIN_TYPE_EXP=2;
    public static final int CHECKIN_TYPE_PROP=3;
    public static final int CHECKIN_TYPE_ALREADY=4;
    
    /**
     * Same numbers 1 to 4 as the CHECKIN_TYPE_ set, so a value can be compared with either group.
     */
    public static final int SUB_CHECKIN_TYPE_BUCKS=1;
    public static final int SUB_CHECKIN_TYPE_EXP=2;
    public static final int SUB_CHECKIN_TYPE_PROP=3;
    public static final int SUB_CHECKIN_TYPE_ALREADY=4;
    
    /**
     * Both are the flag value 1 in separate contexts.
     */
    public static final int LEVELUP=1;
    public static final int WALKIN_HASKUDIAN=1;

    /**
     * Password bounds are 6 and 12; nickname's upper bound is also 12.
     */
    public static final int MAX_NICKNAME_LENGTH=12;
    public static final int MAX_PASSWD_LENGTH=12;
    public static final int MIN_PASSWD_LENGTH=6;

    /**
     * Colors as 0xAARRGGBB ints; the leading byte is alpha, 0xFF meaning fully opaque.
     */
    public static final int COLOR_INDICATE=0xFF144353;
    public static final int TEXT_COLOR=0xFF000000;
    /**
     * Alpha 0xcc is 204 of 255, about 80% opaque.
     */
    public static final int WINDOW_COLOR=0xcc888888;
    public static final int COLOR_WHITE=0xfff4f8ff;
    public static final int COLOR_MSG=0xffff3300;
    public static final int COLOR_BUCKS=0xffff6600;
	/**
	 * Pixel counts, not dimensions: 76800, 153600, 384000 and 307200, so ordered by size it is
	 * QVGA, HVGA, VGA, WVGA.
	 */
	public static final int QVGA = 320*240;
    public static final int HVGA = 480*320;
    public static final int WVGA = 800*480;
    public static final int VGA = 640*480;

    public static final String IS_BUCKS_INC="isbucksincreace";
    public final static String LOCAL_PORTRAIT="localportrait";
	public static final String SHOW_ACOUNT_CONFIG = "show_acount_config";
    public static final String ACOUNT = "acount";
    
    public static final String MILESTONE="Milestone";
    /**
     * Negative values, outside the positive OFFER_TYPE_ range below.
     */
    public static final int HEZUO_SHANGCHANG=-1;
    public static final int HEZUO_SHANGJIA=-2;
    /**
     * Offer types run from 1 to 10 without repeats.
     */
    public static final int OFFER_TYPE_COUPON = 1;
	public static final int OFFER_TYPE_MSG = 2;
	public static final int OFFER_TYPE_SHOP_INTRODUCE = 3;
	public static final int OFFER_TYPE_SUGGEST = 4;
	public static final int OFFER_TYPE_SHOPTIME = 5;
	public static final int OFFER_TYPE_SHOPINFO = 6;
	public static final int OFFER_TYPE_COMMENTS=7;
	public static final int OFFER_TYPE_TUIJIE=8;
	public static final int OFFER_TYPE_PROMOTION=9;
	public static final int OFFER_TYPE_SPECIAL_COUPON=10;
	
	
	
	public static final String RETURN_OFFER="offer";
	public static final String RETURN_SPECIAL_TASK="new_task";
	public static final String RETURN_COUPON="coupon";
	public static final String RETURN_PROMOTION="promotion";
	public static final String RETURN_EXTEND_RADIUS = "extend_radius";
	public static final String RETURN_PERCAPITA="percapita";
	public static final String RETURN_RECOMM="recommendation";
	/**
	 * Key "scan" read under the name RETURN_HASSCAN.
	 */
	public static final String RETURN_HASSCAN="scan";
	public static final String RETURN_TOTAL = "total";
	public static final String RETURN_VALID = "valid";
	public static final String RETURN_END = "end";
	
	/**
	 * Request codes 1 to 7 are distinct, so a returned result can be matched to the request that
	 * started it.
	 */
	public static final byte REQUEST_CODE_SCAN = 1;
	public static final byte REQUEST_CODE_UPDATE_PHOTO=2;
	public static final byte REQUEST_CODE_SEND_COMMENT=3;
	public static final byte REQUEST_CODE_VIEW_VENDORDETAIL = 4;
	public static final byte REQUEST_CODE_UPDATE_TREASURE=5;
	public static final byte REQUEST_CODE_DISABLE_AIRMODE=6;
	
	public static final byte REQUEST_CODE_ACTIVE_ACCOUNT=7;
	
	public static final String RETURN_WEIBO_NAME="screen_name";
	public static final String RETURN_SHARE_WEIBO_MSG="share_weibo";
	
	/**
	 * Share types run from 1 to 3.
	 */
	public static final int SHARE_TYPE_WALKIN=1;
	public static final int SHARE_TYPE_GETCOUPON=2;
	public static final int SHARE_TYPE_PROMOTION=3;
}
