/*
 * Turns XML responses from the server into the app's Result objects. Each public parse...XML
 * method builds a DOM from the InputStream with a factory from newSafeFactory, reads the return
 * code and its own elements, and hands repeated element shapes to shared node parsers such as
 * parseVendorNode, parseTaskNode, parseBonusNode, parseMedalNode and parseProfile. Element text is
 * read through parseSingleNode, which takes the first match in the whole document, and
 * getHtmlPart, which takes the n-th descendant of an element. Both match tags at any depth, so
 * nested elements with the same name are found too. Every stream parser catches any exception,
 * prints it and returns null, so one malformed number anywhere in a response makes the whole
 * result null.
 */
package com.ixlevel.zhaoyoudian.util;

import com.ixlevel.zhaoyoudian.control.Result;
import com.ixlevel.zhaoyoudian.control.ResultBonusList;
import com.ixlevel.zhaoyoudian.control.ResultCheckIn;
import com.ixlevel.zhaoyoudian.control.ResultCommentsList;
import com.ixlevel.zhaoyoudian.control.ResultGiftList;
import com.ixlevel.zhaoyoudian.control.ResultKuDianInfo;
import com.ixlevel.zhaoyoudian.control.ResultMedalList;
import com.ixlevel.zhaoyoudian.control.ResultMsgList;
import com.ixlevel.zhaoyoudian.control.ResultOfferList;
import com.ixlevel.zhaoyoudian.control.ResultPortrait;
import com.ixlevel.zhaoyoudian.control.ResultSMFloorList;
import com.ixlevel.zhaoyoudian.control.ResultSimpleVendorList;
import com.ixlevel.zhaoyoudian.control.ResultTaskList;
import com.ixlevel.zhaoyoudian.control.ResultTreasureList;
import com.ixlevel.zhaoyoudian.control.ResultTreasureScan;
import com.ixlevel.zhaoyoudian.control.ResultVendorList;
import com.ixlevel.zhaoyoudian.control.Vendor;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static-only helper with no instance state; apart from the logger, nothing is shared between
 * calls, so the parsers can be called in any order and from any thread that owns its own stream.
 */
public class XMLParser {

	/**
	 * Shared verbose logger. Most parsers log each raw string before converting it, so the log
	 * shows which value was being read when a parseInt failure nulled a response.
	 */
	private static final MyLogger logger = MyLogger.getLogger("XMLParser");

	// factory whose parsers do not load external entities or DTDs
	private static DocumentBuilderFactory newSafeFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// All three features are set inside one try block. If the platform rejects one of them,
		// the calls after it are not attempted, and the factory is still returned with whatever
		// settings took effect.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		return factory;
	}

	/**
	 * Returns the value of the first child of the first node in the list, or null when the list is
	 * null or empty or that node has no children. For <rc>0</rc> the first child is the text node,
	 * giving "0"; an empty <rc/> gives null, which callers treat as absent. Only the first child
	 * is read, so when that child is itself an element, the DOM node value is null.
	 */
	public static String parseSingleNode(NodeList nl) {
		if (nl == null || nl.getLength() <= 0 || nl.item(0) == null
				|| nl.item(0).getFirstChild() == null)
			return null;
		return nl.item(0).getFirstChild().getNodeValue();
	}

	/**
	 * Fills r.mProfile from the first element in the list and replaces any earlier profile object.
	 * A null or empty list returns at once and leaves r untouched, so callers may pass the result
	 * of getElementsByTagName without checking it first.
	 */
	public static void parseProfile(Result r, NodeList nl) {
		if (nl == null || nl.getLength() <= 0)
			return;
		logger.v("parserProfile here  " + nl.getLength());
		Element en = (Element) nl.item(0);
		r.mProfile = new Result.Profile();

		// score, level, barpercent and exp are required. If any of them is missing, getHtmlPart
		// returns null and Integer.parseInt throws NumberFormatException. Every caller runs inside
		// a try block, so this turns the whole response into null.
		String score = getHtmlPart(en, "score", 0);
		logger.v("score = " + score);
		r.mProfile.mScore = Integer.parseInt(score);

		String level = getHtmlPart(en, "level", 0);
		r.mProfile.mLevel = Integer.parseInt(level);
		logger.v("level = " + level);

		String percent = getHtmlPart(en, "barpercent", 0);
		r.mProfile.mPercent = Integer.parseInt(percent);
		logger.v("barpercent = " + percent);

		String exp = getHtmlPart(en, "exp", 0);
		r.mProfile.mExp = Integer.parseInt(exp);
		logger.v("exp = " + r.mProfile.mExp);

		// Text fields are stored exactly as read, so a missing tag leaves the field null rather
		// than an empty string.
		String nickname = getHtmlPart(en, "nickname", 0);
		r.mProfile.mNickName = nickname;
		logger.v("nickname = " + r.mProfile.mNickName);

		String gender = getHtmlPart(en, "gender", 0);
		r.mProfile.mGender = gender;
		logger.v("gender = " + r.mProfile.mGender);

		String mobile = getHtmlPart(en, "mobilenumber", 0);
		r.mProfile.mMobileNumber = mobile;
		logger.v("mobile = " + r.mProfile.mMobileNumber);

		String portrait = getHtmlPart(en, "portrait", 0);
		r.mProfile.mPortrait = portrait;
		logger.v("portrait = " + r.mProfile.mPortrait);

		// levelup, nextexp, weibo and weibo_setting are optional. When one is absent, the profile
		// keeps the default that Result.Profile gives that field.
		String levelup = getHtmlPart(en, "levelup", 0);
		if (levelup != null)
			r.mProfile.mLevelUp = Integer.parseInt(levelup);
		
		logger.v("levelup = " + r.mProfile.mLevelUp);
		String nextLevelip = getHtmlPart(en, "nextexp", 0);
		logger.v("nextexp = " + nextLevelip);
		if (nextLevelip != null)
			r.mProfile.mNextLevelUp = Integer.parseInt(nextLevelip);
		
		String weibo = getHtmlPart(en, "weibo", 0);
		if (weibo != null)
			r.mProfile.mWeiBoBind = Integer.parseInt(weibo);

		String weibosetting = getHtmlPart(en, "weibo_setting", 0);
		if (weibosetting != null)
			r.mProfile.mWeiBoSetting = Integer.parseInt(weibosetting);

		// screen_name is matched anywhere below the profile element, not only as a direct child.
		String weiboname = getHtmlPart(en, "screen_name", 0);
		r.mProfile.mWeiBoName = weiboname;
	}

	/**
	 * General response reader. Besides rc, ssid and activation, it collects optional extras: a
	 * share message, the first medal, bonus and gift, the promotion messages and the profile. The
	 * result fields are filled only if every read succeeds, because any exception returns null.
	 */
	public static Result parseCommonXML(InputStream s) {
		logger.v("parseCommonXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			int code, active;
			String ssid;
			Result result = new Result();
			// A missing rc defaults to 0 here, while a non-numeric rc throws and makes the method
			// return null. The first rc in document order is used, wherever it sits in the tree.
			NodeList nl = doc.getElementsByTagName("rc");
			code = (parseSingleNode(nl) == null ? 0 : Integer
					.parseInt(parseSingleNode(nl)));

			logger.v("parseCommonXML return code = " + code);

			nl = doc.getElementsByTagName("share_weibo");
			logger.v("return shareweibo msg = " + parseSingleNode(nl));
			result.mShareWeiBoMsg = parseSingleNode(nl);
			// Only the first medal in document order is kept, even when several are present.
			nl = doc.getElementsByTagName("medal");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mActiveMedal = parseMedalNode(en);
			}

			// parseBonusNode sets mFlagActive from the bonus's own active tag, but the next lines
			// overwrite it with ResultTaskList.Prop.ACTIVE, so a bonus read here is always marked
			// active.
			nl = doc.getElementsByTagName("bonus");
			if (nl != null && nl.getLength() > 0) {
				result.mActiveBonus = new ResultBonusList.Bonus();
				Element en = (Element) nl.item(0);
				result.mActiveBonus = parseBonusNode(en);
				result.mActiveBonus.mFlagActive = ResultTaskList.Prop.ACTIVE;
			}
			
			// Only redeem_msg and date of the first gift are copied; the other Gift fields keep
			// their defaults.
			nl = doc.getElementsByTagName("gift");
			if (nl != null && nl.getLength() > 0) {
				result.mExchangeGify = new ResultGiftList.Gift();
				Element en = (Element) nl.item(0);
				String redeem = getHtmlPart(en, "redeem_msg", 0);
				logger.v("gift redeem = " + redeem);
				result.mExchangeGify.mRedeem_msg = redeem;
				
				String date = getHtmlPart(en, "date", 0);
				result.mExchangeGify.mUseDate = date;
			}

			// ssid stays null when the tag is absent or empty.
			nl = doc.getElementsByTagName("ssid");
			ssid = parseSingleNode(nl);
			logger.v("parseCommonXML return ssid = " + ssid);

			// activation defaults to 0 when absent, the same as rc.
			nl = doc.getElementsByTagName("activation");
			active = (parseSingleNode(nl) == null ? 0 : Integer
					.parseInt(parseSingleNode(nl)));
			logger.v("parseCommonXML return active = " + active);

			// Messages come only from the first promotion element. Each msg is read by index with
			// getHtmlPart, so mPromotionMsg keeps document order and holds null for an empty
			// <msg/>. For example, <promotion><msg>a</msg><msg>b</msg></promotion> gives ["a",
			// "b"]. With no msg children, mPromotionMsg is not assigned.
			nl = doc.getElementsByTagName("promotion");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				NodeList list = en.getElementsByTagName("msg");
				if (list != null && list.getLength() > 0) {
					result.mPromotionMsg = new ArrayList<String>();
					for (int i = 0; i < list.getLength(); i++) {
						String msg = getHtmlPart(en, "msg", i);
						logger.v("promotion msg = " + msg);
						result.mPromotionMsg.add(msg);

					}
				}

			}
			
			result.mSSID = ssid;
			result.mRC = code;
			result.mActive = active;

			// The profile is parsed last and only when a profile element exists. parseProfile
			// would also return early on an empty list.
			nl = doc.getElementsByTagName("profile");
			if (nl != null && nl.getLength() > 0)
				parseProfile(result, nl);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads only rc. A missing rc becomes -1 instead of the 0 used by parseCommonXML, so an absent
	 * code can be told apart from an explicit 0.
	 */
	public static Result parseClearActiveXML(InputStream s) {
		logger.v("parseClearActiveXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			int code;
			Result result = new Result();
			NodeList nl = doc.getElementsByTagName("rc");
			code = (parseSingleNode(nl) == null ? -1 : Integer
					.parseInt(parseSingleNode(nl)));
			logger.v("parseClearActiveXML return code = " + code);

			result.mRC = code;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads rc, which defaults to -1, and the profile. parseProfile returns early when no profile
	 * element exists, so no length check is needed before calling it.
	 */
	public static Result parseActiveAcountXML(InputStream s) {
		logger.v("parseActiveAcountXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			int code;
			Result result = new Result();
			NodeList nl = doc.getElementsByTagName("rc");
			code = (parseSingleNode(nl) == null ? -1 : Integer
					.parseInt(parseSingleNode(nl)));
			logger.v("parseActiveAcountXML return code = " + code);

			result.mRC = code;
			nl = doc.getElementsByTagName("profile");
			parseProfile(result, nl);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a ResultPortrait carrying only rc, which defaults to 0 when absent. Nothing else in
	 * the response is read.
	 */
	public static ResultPortrait parseUpdatePhotoXML(InputStream s) {
		logger.v("parseCommonXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			int code;
			ResultPortrait result = new ResultPortrait();
			NodeList nl = doc.getElementsByTagName("rc");
			code = (parseSingleNode(nl) == null ? 0 : Integer
					.parseInt(parseSingleNode(nl)));
			logger.v("ResultPortrait return code = " + code);

			result.mRC = code;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Performs the same rc-only read as parseUpdatePhotoXML, but into a plain Result.
	 */
	public static Result parseReturnCodeXML(InputStream s) {
		logger.v("parseReturnCodeXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			int code;
			Result result = new Result();
			NodeList nl = doc.getElementsByTagName("rc");
			code = (parseSingleNode(nl) == null ? 0 : Integer
					.parseInt(parseSingleNode(nl)));
			logger.v("ResultPortrait return code = " + code);

			result.mRC = code;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the paging headers (rc, nextpn, failed), the profile and extend_radius, then the
	 * vendors. Placeholder entries are inserted around a leading run of shopping-mall vendors.
	 */
	public static ResultVendorList parseVendorListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			ResultVendorList result = new ResultVendorList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			// Each numeric header is optional; an absent tag leaves the ResultVendorList default
			// for that field.
			if (code != null)
				result.mRC = Integer.parseInt(code);
			nl = doc.getElementsByTagName("nextpn");
			code = parseSingleNode(nl);
			logger.v("return nextpn =================== " + code);
			if (code != null)
				result.mNextPn = Integer.parseInt(code);
			
			nl = doc.getElementsByTagName("failed");
			code = parseSingleNode(nl);
			logger.v("return failed =================== " + code);
			if (code != null)
				result.mFailed = Integer.parseInt(code);

			nl = doc.getElementsByTagName("profile");
			parseProfile(result, nl);
			
			// extend_radius is parsed only when present and non-empty.
			nl = doc.getElementsByTagName("extend_radius");
			code = parseSingleNode(nl);
			if (code != null && code.length() > 0)
				result.mExtendRadius = Integer.parseInt(code);

			// With no vendor elements, the result returns with its headers filled and no vendors
			// added.
			nl = doc.getElementsByTagName("vendor");
			if (nl == null || nl.getLength() <= 0)
				return result;

			// shopping mall vendors are framed by placeholder entries (id -1 before, id -2 after)
			boolean needaddSpace = false;
			// The first vendor decides whether placeholders are used at all. A non-null
			// shoppingmall on that vendor inserts a HEZUO_SHANGCHANG entry at index 0. If the
			// first vendor has no shoppingmall, no placeholder is ever added, even when later
			// vendors are mall vendors.
			Element en = (Element) nl.item(0);

			Vendor vendor = parseVendorNode(en);
			if (vendor.mShoppingmall != null) {
				needaddSpace = true;
				// Placeholder entries are bare Vendor objects; only mID is set to tell them apart
				// from real vendors.
				Vendor v = new Vendor();
				v.mID = Constants.HEZUO_SHANGCHANG;
				result.mVendorList.add(0, v);
			}
			result.mVendorList.add(vendor);

			// While a placeholder is pending, the first later vendor without shoppingmall gets a
			// HEZUO_SHANGJIA entry placed before it and sets addedspace. needaddSpace then becomes
			// false, so this happens at most once. For example, M1, M2, V3 (M marks a mall vendor)
			// gives [SHANGCHANG, M1, M2, SHANGJIA, V3], while M1, M2 alone gives [SHANGCHANG, M1,
			// M2] and leaves addedspace unchanged.
			for (int i = 1; i < nl.getLength(); i++) {
				en = (Element) nl.item(i);
				vendor = parseVendorNode(en);
				if (vendor.mShoppingmall == null && needaddSpace) {
					Vendor sv = new Vendor();
					sv.mID = Constants.HEZUO_SHANGJIA;
					result.mVendorList.add(sv);
					needaddSpace = false;
					result.addedspace = true;
				}

				result.mVendorList.add(vendor);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses the same headers as parseVendorListXML, but appends the vendors in document order
	 * with no placeholder entries.
	 */
	public static ResultVendorList parseShowVendorListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			ResultVendorList result = new ResultVendorList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);
			nl = doc.getElementsByTagName("nextpn");
			code = parseSingleNode(nl);
			logger.v("return nextpn =================== " + code);
			if (code != null)
				result.mNextPn = Integer.parseInt(code);
			nl = doc.getElementsByTagName("failed");
			code = parseSingleNode(nl);
			logger.v("return failed =================== " + code);
			if (code != null)
				result.mFailed = Integer.parseInt(code);

			nl = doc.getElementsByTagName("profile");
			parseProfile(result, nl);
			
			nl = doc.getElementsByTagName("extend_radius");
			code = parseSingleNode(nl);
			if (code != null && code.length() > 0)
				result.mExtendRadius = Integer.parseInt(code);

			nl = doc.getElementsByTagName("vendor");
			if (nl == null || nl.getLength() <= 0)
				return result;
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				Vendor vendor = parseVendorNode(en);
				result.mVendorList.add(vendor);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	// shoppingmall.
	public static ResultSMFloorList parseSMFloorXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			ResultSMFloorList result = new ResultSMFloorList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);

			nl = doc.getElementsByTagName("floor");
			if (nl == null || nl.getLength() <= 0)
				return result;
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);

				ResultSMFloorList.Floor f = new ResultSMFloorList.Floor();

				f.mName = getHtmlPart(en, "name", 0);
				f.mValue = getHtmlPart(en, "value", 0);
				// poi_num and overground are parsed only when non-empty; otherwise the Floor keeps
				// its defaults.
				String poinum = getHtmlPart(en, "poi_num", 0);
				if (poinum != null && poinum.length() > 0)
					f.mPoiNum = Integer.parseInt(poinum);
				
				String overground = getHtmlPart(en, "overground", 0);
				if (overground != null && overground.length() > 0)
					f.mOverGround = Integer.parseInt(overground);
				
				result.mFloorList.add(f);

			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts one vendor element into a Vendor. Each top-level read takes the first matching
	 * descendant in document order, at any depth below en.
	 */
	public static Vendor parseVendorNode(Element en) {
		Vendor vendor = new Vendor();
		String id = getHtmlPart(en, "id", 0);
		String name = getHtmlPart(en, "name", 0);
		String discount = getHtmlPart(en, "discount", 0);
		String position = getHtmlPart(en, "position", 0);
		String longtitude = getHtmlPart(en, "longitude", 0);
		String latitude = getHtmlPart(en, "latitude", 0);
		String grade = getHtmlPart(en, "grade", 0);
		String category = getHtmlPart(en, "category", 0);
		String coupon = getHtmlPart(en, "coupon", 0);
		String card = getHtmlPart(en, "card", 0);
		String treasure = getHtmlPart(en, "treasure", 0);
		String recomm = getHtmlPart(en, "recommendation", 0);
		String promotion = getHtmlPart(en, "promotion", 0);
		String shoppingmall = getHtmlPart(en, "shoppingmall", 0);
		String valid = getHtmlPart(en, "valid", 0);

		// id is required. Without it, parseInt(null) throws and the enclosing stream parser
		// returns null.
		vendor.mID = Integer.parseInt(id);
		vendor.mName = name;
		vendor.mDiscount = discount;
		vendor.mCategory = category;
		vendor.mCoupon = coupon;
		vendor.mCard = card;
		vendor.mPromotion = promotion;
		vendor.mShoppingmall = shoppingmall;
		
		// valid is parsed only when non-empty. recommendation and treasure are assigned only when
		// present, so an absent tag keeps Vendor's default rather than setting the field to null.
		if (valid != null && valid.length() > 0)
			vendor.mValid = Integer.parseInt(valid);
		if (recomm != null)
			vendor.mRecommendation = recomm;
		if (treasure != null)
			vendor.mTreasure = treasure;
		if (position != null) {
			vendor.mPosition = Integer.parseInt(position);
		}
		// Coordinates and grade are parsed as float; a missing one keeps its default.
		if (longtitude != null)
			vendor.mLongtidude = Float.parseFloat(longtitude);
		if (latitude != null)
			vendor.mLatitude = Float.parseFloat(latitude);
		if (grade != null)
			vendor.mGrade = Float.parseFloat(grade);

		// walkin begin
		NodeList nlSub = en.getElementsByTagName("walkin");
		// With no walkin element, the loop runs zero times and mWalkIn keeps its default. With
		// several walkin elements, each one overwrites vendor.mWalkIn, so the last one in document
		// order wins. type and bucks are each optional.
		if (nlSub != null) {
			for (int j = 0; j < nlSub.getLength(); j++) {
				Vendor.WalkIn walkin = new Vendor.WalkIn();
				Element enSub = (Element) nlSub.item(j);
				getHtmlPart(enSub, "effective", 0);
				String type = getHtmlPart(enSub, "type", 0);
				String bucks = getHtmlPart(enSub, "bucks", 0);
				if (bucks != null)
					walkin.mBucks = Integer.parseInt(bucks);
				if (type != null)
					walkin.mType = Integer.parseInt(type);
				// encapsulate walkin
				vendor.mWalkIn = walkin;
			}
		}

		// walkin end

		// checkin begin
		nlSub = en.getElementsByTagName("checkin");
		// Same rule as walkin: the last checkin element wins. effective, type and bucks are each
		// parsed only when present.
		if (nlSub != null) {
			for (int j = 0; j < nlSub.getLength(); j++) {
				Vendor.CheckIn checkin = new Vendor.CheckIn();
				Element enSub = (Element) nlSub.item(j);
				String effective = getHtmlPart(enSub, "effective", 0);
				String type = getHtmlPart(enSub, "type", 0);
				String bucks = getHtmlPart(enSub, "bucks", 0);
				if (effective != null)
					checkin.mEffective = Integer.parseInt(effective);
				if (type != null)
					checkin.mType = Integer.parseInt(type);
				if (bucks != null)
					checkin.mBucks = Integer.parseInt(bucks);

				// encapsulate checkin
				vendor.mCheckIn = checkin;
			}
		}

		// checkin end

		return vendor;
	}

	/**
	 * Reads rc, the walk-in flag and every treasure element in the document.
	 */
	public static ResultTreasureList parseTreasureListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);

			String code;
			ResultTreasureList result = new ResultTreasureList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			if (code != null)
				result.mRC = Integer.parseInt(code);

			logger.v("return code = " + result.mRC);
			
			// This is the first walkin element anywhere in the document; its text becomes
			// mWalkined when present.
			nl = doc.getElementsByTagName("walkin");
			code = parseSingleNode(nl);
			if (code != null)
				result.mWalkined = Integer.parseInt(code);
			
			nl = doc.getElementsByTagName("treasure");
			// id is required for each treasure. bucks, scan_type, reward_type and effective are
			// optional numbers, and the text fields are copied as read.
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				String id = getHtmlPart(en, "id", 0);
				logger.v("id = " + id);
				String name = getHtmlPart(en, "name", 0);
				logger.v("name = " + name);
				String bucks = getHtmlPart(en, "bucks", 0);
				logger.v("bucks = " + bucks);
				String picture = getHtmlPart(en, "picture", 0);
				logger.v("picture = " + picture);
				String venname = getHtmlPart(en, "vendor_name", 0);
				logger.v("venname = " + venname);
				String scantype = getHtmlPart(en, "scan_type", 0);
				logger.v("scantype = " + scantype);
				String rewardtype = getHtmlPart(en, "reward_type", 0);
				logger.v("rewardtype = " + rewardtype);
				String effective = getHtmlPart(en, "effective", 0);
				logger.v("effective = " + effective);
				String des = getHtmlPart(en, "description", 0);
				logger.v("des = " + des);

				ResultTreasureList.Treasure t = new ResultTreasureList.Treasure();
				t.mID = Integer.parseInt(id);
				t.mName = name;
				if (bucks != null)
					t.mBucks = Integer.parseInt(bucks);
				t.mPhotoUrl = picture;
				t.mVenderName = venname;
				t.mDescription = des;
				
				if(scantype != null)
					t.mScanType = Integer.parseInt(scantype);
				
				if (rewardtype != null)
					t.mRewardType = Integer.parseInt(rewardtype);
				
				if (effective != null)
					t.mEffective = Integer.parseInt(effective);
				
				result.mTreasureList.add(t);
				
				// When Constants.isPressTest is set, the same Treasure object is appended ten more
				// times. Each element then appears as eleven references to one object, so a change
				// made through one entry shows in all of them.
				if(Constants.isPressTest){
					for(int tt = 0; tt < 10; tt++)
						result.mTreasureList.add(t);
				}
				
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the result of a walk-in at a vendor: rc, the share text, the bucks earned, the
	 * profile, the vendor, medals, the task and its filtered bonuses, offers and the promotion
	 * block with its own return code.
	 */
	public static ResultKuDianInfo parseKuDianInfoXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			ResultKuDianInfo result = new ResultKuDianInfo();
			// The first rc in document order is used. The promotion element can hold an rc of its
			// own, which is read separately below into mWalkinRC.
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);
			
			nl = doc.getElementsByTagName("share_weibo");
			logger.v("return shareweibo msg = " + parseSingleNode(nl));
			result.mShareWeiBoMsg = parseSingleNode(nl);
			
			// bucks is the first bucks element anywhere in the document; its text becomes
			// mWalkInBucks when present.
			nl = doc.getElementsByTagName("bucks");
			code = parseSingleNode(nl);
			logger.v("return bucks = " + code);
			if (code != null)
				result.mWalkInBucks = Integer.parseInt(code);

			nl = doc.getElementsByTagName("profile");
			if (nl != null && nl.getLength() > 0)
				parseProfile(result, nl);
			
			// Only the first vendor is parsed, through the same parseVendorNode used for vendor
			// lists.
			nl = doc.getElementsByTagName("vendor");
			if (nl != null && nl.getLength() > 0)
			{
				Element en = (Element) nl.item(0);
				result.mWalkinVendor = parseVendorNode(en);
			}
			
			// Every medal element in the document is collected, nested ones included.
			// mWalkinMedals stays unassigned when there are none.
			nl = doc.getElementsByTagName("medal");
			if (nl != null && nl.getLength() > 0)
			{
				result.mWalkinMedals = new ArrayList<ResultMedalList.Medal>();
				for (int j = 0; j < nl.getLength(); j++) {
					Element en = (Element) nl.item(j);
					result.mWalkinMedals.add(parseMedalNode(en));
				}
			}
			
			// the task's own bonus is not listed again among the walk-in bonuses
			int bid = -1;
			// Only the first task is parsed, and its bonus id is stored in bid for the filter
			// below. The task must be read before the bonuses for that comparison to work.
			nl = doc.getElementsByTagName("task");
			if(nl != null && nl.getLength() > 0)
			{
				int i = 0;
				Element en = (Element) nl.item(i);
				result.mWalkTask = parseTaskNode(en);
				bid = result.mWalkTask.mBonus.mID;
			}
			// The document-wide search also returns the bonus nested inside the task, so comparing
			// against bid is what keeps that bonus out of the list. With no task, bid stays -1,
			// and only a bonus whose id is -1 would be skipped.
			nl = doc.getElementsByTagName("bonus");
			if (nl != null && nl.getLength() > 0)
			{
				result.mWalkinBonuss = new ArrayList<ResultBonusList.Bonus>();
				for (int j = 0; j < nl.getLength(); j++) {
					Element en = (Element) nl.item(j);
					ResultBonusList.Bonus b = parseBonusNode(en);
					if(b.mID != bid)
						result.mWalkinBonuss.add(b);
				}
			}
			
			// Here id and type are optional and no type filtering is applied. In
			// parseOfferListXML, by contrast, id is required and types outside 1 to 10 are
			// dropped.
			nl = doc.getElementsByTagName("offer");
			if (nl != null && nl.getLength() > 0)
			{
				result.mOfferList = new ArrayList<ResultOfferList.Offer>();
				for (int i = 0; i < nl.getLength(); i++) {
					Element en = (Element) nl.item(i);
					ResultOfferList.Offer t = new ResultOfferList.Offer();
					String id = getHtmlPart(en, "id", 0);
					logger.v("id = " + id);
					String type = getHtmlPart(en, "type", 0);
					String name = getHtmlPart(en, "name", 0);
					String des = getHtmlPart(en, "description", 0);
					String end = getHtmlPart(en, "end", 0);
					String start = getHtmlPart(en, "start", 0);
					if(id != null)
						t.mID = Integer.parseInt(id);
					if(type != null)
						t.mType = Integer.parseInt(type);
					t.mName = name;
					t.mDescription = des;
					t.mStartTime = start;
					t.mEndTime = end;
					
					result.mOfferList.add(t);
				}
			}
			
			// Messages are read from the first promotion element, as in parseCommonXML. The rc
			// nested inside that element becomes mWalkinRC when present.
			nl = doc.getElementsByTagName("promotion");
			if (nl != null && nl.getLength() > 0)
			{
				Element en = (Element) nl.item(0);
				NodeList list = en.getElementsByTagName("msg");
				if (list != null && list.getLength() > 0) {
					result.mPromotionMsg = new ArrayList<String>();
					for (int i = 0; i < list.getLength(); i++) {
						String msg = getHtmlPart(en, "msg", i);
						logger.v("promotion msg = " + msg);
						result.mPromotionMsg.add(msg);

					}
				}
				list = en.getElementsByTagName("rc");
				if (list != null && list.getLength() > 0) {
					String wcode = getHtmlPart(en, "rc", 0);
					logger.v("promotion wcode = " + wcode);
					if (wcode != null)
						result.mWalkinRC = Integer.parseInt(wcode);
				}
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads id, name, picture and description from one medal element. id is optional here, unlike
	 * in parseMedalListXML, and big_picture is not read.
	 */
	public static ResultMedalList.Medal parseMedalNode(Element en)
	{
		ResultMedalList.Medal m = new ResultMedalList.Medal();
		String id = getHtmlPart(en, "id", 0);
		logger.v("medal id = " + id);
		String name = getHtmlPart(en, "name", 0);
		logger.v("medal name = " + name);
		String picture = getHtmlPart(en, "picture", 0);
		logger.v("medal picture = " + picture);
		
		
		String des = getHtmlPart(en, "description", 0);
		logger.v("medal des = " + des);
		
		if(id != null)
			m.mID = Integer.parseInt(id);
		m.mName = name;
		m.mPhotoUrl = picture;
		m.mDescription = des;

		return m;	
	}

	/**
	 * Returns null both when no treasure element exists and when parsing fails, so callers cannot
	 * tell these cases apart. For each treasure, only id, name and picture are read, and id is
	 * required.
	 */
	public static ResultTreasureList parseTreasureListOneShopXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);

			doc.getElementsByTagName("rc");

			NodeList nl = doc.getElementsByTagName("treasure");
			if(nl == null || nl.getLength() <= 0)
				return null;
			ResultTreasureList result = new ResultTreasureList();
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				String id = getHtmlPart(en, "id", 0);
				logger.v("id = " + id);
				String name = getHtmlPart(en, "name", 0);
				logger.v("name = " + name);
				String picture = getHtmlPart(en, "picture", 0);
				logger.v("picture = " + picture);

				ResultTreasureList.Treasure t = new ResultTreasureList.Treasure();
				t.mID = Integer.parseInt(id);
				t.mName = name;
				t.mPhotoUrl = picture;
				
				result.mTreasureList.add(t);
				
				// With press testing on, each treasure is appended ten more times as the same
				// object, as in parseTreasureListXML.
				if(Constants.isPressTest){
					for(int tt = 0; tt < 10; tt++)
						result.mTreasureList.add(t);
				}
				
				
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads rc, the scan flag, the logo URL and the offers. Offers are filtered by type before
	 * they are added.
	 */
	public static ResultOfferList parseOfferListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);

			String code;
			ResultOfferList result = new ResultOfferList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);

			// scan and logo come from their first elements anywhere in the document; scan becomes
			// bHasScan when present.
			nl = doc.getElementsByTagName("scan");
			String hscan = parseSingleNode(nl);
			if (hscan != null)
				result.bHasScan = Integer.parseInt(hscan);
			
			nl = doc.getElementsByTagName("logo");
			String logourl = parseSingleNode(nl);
			result.mLogoUrl = logourl;
			logger.v("logo url = " + result.mLogoUrl);
			nl = doc.getElementsByTagName("offer");

			
			if (code != null)
				result.mRC = Integer.parseInt(code);
			
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				ResultOfferList.Offer t = new ResultOfferList.Offer();
				String id = getHtmlPart(en, "id", 0);
				String type = getHtmlPart(en, "type", 0);
				logger.v("type = " + type);
				// only offer types 1 to 10 are shown
				if(type != null){
					int typeTemp = Integer.parseInt(type);
					if(typeTemp < 1 || typeTemp > 10)
						continue;
				}
				
				String name = getHtmlPart(en, "name", 0);
				String des = getHtmlPart(en, "description", 0);
				String end = getHtmlPart(en, "end", 0);
				String start = getHtmlPart(en, "start", 0);
				String shophours = getHtmlPart(en, "shop_hours", 0);
				String trafic = getHtmlPart(en, "traffic", 0);
				String percapita = getHtmlPart(en, "percapita", 0);
				String phone = getHtmlPart(en, "phone", 0);
				String comment = getHtmlPart(en, "comment", 0);
				String recommendation = getHtmlPart(en, "recommendation", 0);
				String address = getHtmlPart(en, "address", 0);
				String extra = getHtmlPart(en, "extra", 0);
				String commentscount = getHtmlPart(en, "total", 0);
				logger.v("commentscount = " + commentscount);
				t.mName = name;
				// id is required, so a missing one makes the whole offer list null.
				t.mID = Integer.parseInt(id);
				t.mDescription = des;
				t.mEndTime = end;
				t.mAddress = address;
				t.mPhone = phone;
				t.mComments = comment;
				t.mRecommendation = recommendation;
				t.mStartTime = start;
				t.mExtra = extra;
				
				// An empty string is never copied, so mShopHour, mTrafic and mPercapia keep their
				// defaults unless the tag has text.
				if(shophours != null && shophours.length() > 0)
					t.mShopHour = shophours;
				if(trafic != null && trafic.length() > 0)
					t.mTrafic = trafic;	
				if(percapita != null && percapita.length() > 0)
					t.mPercapia = percapita;	

				
				// a type 5 offer without shop hours and traffic info is skipped
				if(type != null){
					// The skip needs both shop hours and traffic to be empty; either one alone
					// keeps the offer. For example, an offer of type OFFER_TYPE_SHOPTIME with
					// shop_hours but no traffic is kept.
					t.mType = Integer.parseInt(type);
					if(t.mType == Constants.OFFER_TYPE_SHOPTIME && ((t.mShopHour == null || t.mShopHour.length() <= 0) && (t.mTrafic == null || t.mTrafic.length() <= 0)))
						continue;
				}
					
				// total holds the comment count for this offer; it is parsed only when present.
				if(commentscount != null){
					t.mCommentsCount = Integer.parseInt(commentscount);
					
				}
					
				result.mOfferList.add(t);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads rc and turns every bonus element in the document into a Bonus through parseBonusNode.
	 */
	public static ResultBonusList parseBonusListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			nl = doc.getElementsByTagName("bonus");

			ResultBonusList result = new ResultBonusList();

			if (code != null)
				result.mRC = Integer.parseInt(code);

			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				ResultBonusList.Bonus t = parseBonusNode(en);
				result.mBonusList.add(t);
				
				// With press testing on, each bonus object is appended ten more times.
				if(Constants.isPressTest){
					for(int tt = 0; tt < 10; tt++)
						result.mBonusList.add(t);
				}
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// get gift list
	public static ResultGiftList parseGiftsListXML(InputStream s)
	{
		try {
			logger.v("parseGiftsListXML()");
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			nl = doc.getElementsByTagName("gift");
			ResultGiftList result = new ResultGiftList();
			if (code != null)
				result.mRC = Integer.parseInt(code);

			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				String id = getHtmlPart(en, "id", 0);
				logger.v("id = " + id);
				String name = getHtmlPart(en, "name", 0);
				logger.v("name = " + name);
				String pictureurl = getHtmlPart(en, "picture", 0);
				logger.v("pictureurl = " + pictureurl);
				String bigpictureurl = getHtmlPart(en, "big_picture", 0);
				logger.v("bigpictureurl = " + bigpictureurl);
				String des = getHtmlPart(en, "description", 0);
				logger.v("des = " + des);
				String bucks = getHtmlPart(en, "bucks", 0);
				logger.v("bucks = " + bucks);
				String des1 = getHtmlPart(en, "description", 0);
				logger.v("des = " + des1);
				
				String redeem = getHtmlPart(en, "redeem_msg", 0);
				logger.v("redeem = " + redeem);
				String date = getHtmlPart(en, "date", 0);
				logger.v("date = " + date);
				
				ResultGiftList.Gift t = new ResultGiftList.Gift();
				// id and bucks are required: if either is missing, the whole gift list becomes
				// null. The picture, text and redeem fields are copied as read.
				t.mID = Integer.parseInt(id);
				t.mName = name;
				t.mPhotoUrl = pictureurl;
				t.mBigPhotoUrl = bigpictureurl;
				t.mBucks = Integer.parseInt(bucks);
				t.mDescription = des1;
				
				t.mRedeem_msg = redeem;
				t.mUseDate = date;
				
				result.mGiftList.add(t);
				
				// With press testing on, each gift object is appended ten more times.
				if(Constants.isPressTest){
					for(int tt = 0; tt < 10; tt++)
						result.mGiftList.add(t);
				}
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// getCommentsList

	public static ResultCommentsList parseCommentsListXML(InputStream s) 
	{
		try 
		{
			logger.v("parseCommentsListXML()");
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			nl = doc.getElementsByTagName("msg");
			
			ResultCommentsList result = new ResultCommentsList();
			if (code != null)
				result.mRC = Integer.parseInt(code);
			
			// nextpn and total come from their first elements in document order, and each is
			// parsed only when present.
			nl = doc.getElementsByTagName("nextpn");
			code = parseSingleNode(nl);
			logger.v("return nextpn = " + code);
			if (code != null)
				result.mNextPn = Integer.parseInt(code);
			
			nl = doc.getElementsByTagName("total");
			code = parseSingleNode(nl);
			logger.v("return total = " + code);
			if (code != null)
				result.mTotal = Integer.parseInt(code);

			nl = doc.getElementsByTagName("comment");
			// For each comment, id is optional; name, portrait URL, text, time and gender are
			// stored as read text.
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				String id = getHtmlPart(en, "id", 0);
				logger.v("id = " + id);
				String name = getHtmlPart(en, "name", 0);
				logger.v("name = " + name);
				String portrait = getHtmlPart(en, "portrait", 0);
				logger.v("picture = " + portrait);
				String text = getHtmlPart(en, "text", 0);
				logger.v("text = " + text);
				String time = getHtmlPart(en, "time", 0);
				logger.v("time = " + time);
				
				String gender = getHtmlPart(en, "gender", 0);
				logger.v("gender = " + gender);
		
				ResultCommentsList.Comment t = new ResultCommentsList.Comment();
				t.mName = name;
				if(id != null)
					t.mID = Integer.parseInt(id);
				t.mPicUrl = portrait;
				t.mText = text;
				t.mTime = time;
				t.mGender = gender;

				result.mCommentList.add(t);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads rc and every medal element. This parser, unlike parseMedalNode, requires id and also
	 * reads big_picture.
	 */
	public static ResultMedalList parseMedalListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			nl = doc.getElementsByTagName("medal");
			ResultMedalList result = new ResultMedalList();
			if (code != null)
				result.mRC = Integer.parseInt(code);

			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				String id = getHtmlPart(en, "id", 0);
				logger.v("id = " + id);
				String name = getHtmlPart(en, "name", 0);
				logger.v("name = " + name);
				String picture = getHtmlPart(en, "picture", 0);
				logger.v("picture = " + picture);
				String bigpicture = getHtmlPart(en, "big_picture", 0);
				logger.v("bigpicture = " + bigpicture);
				String des = getHtmlPart(en, "description", 0);
				logger.v("des = " + des);

				ResultMedalList.Medal t = new ResultMedalList.Medal();
				t.mID = Integer.parseInt(id);
				t.mName = name;
				t.mPhotoUrl = picture;
				t.mBigPhotoUrl = bigpicture;
				t.mDescription = des;

				result.mMedalList.add(t);
				
				// With press testing on, each medal object is appended ten more times.
				if(Constants.isPressTest){
					for(int tt = 0; tt < 10; tt++)
						result.mMedalList.add(t);
				}
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads rc and every message element into id, description and name.
	 */
	public static ResultMsgList parseMsgListXML(InputStream s) {
		logger.v("parseMsgListXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);

			String code;
			ResultMsgList result = new ResultMsgList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			// rc is parsed without a null check here, so a response with no rc makes parseInt
			// throw and the method returns null.
			result.mRC = Integer.parseInt(code);
			nl = doc.getElementsByTagName("message");
			if (nl != null && nl.getLength() > 0)
				for (int i = 0; i < nl.getLength(); i++) {
					ResultMsgList.Msg m = new ResultMsgList.Msg();
					Element en = (Element) nl.item(i);
					String id = getHtmlPart(en, "id", 0);
					logger.v("id = " + id);
					String des = getHtmlPart(en, "description", 0);
					logger.v("des = " + des);
					String name = getHtmlPart(en, "name", 0);
					logger.v("content = " + name);
					// Each message needs an id, or the whole list becomes null.
					m.mId = Integer.parseInt(id);
					m.mDescription = des;
					m.mName = name;
					result.mMsgList.add(m);
				}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads rc, nextpn and every vendor element in the reduced SimpleVendor form.
	 */
	public static ResultSimpleVendorList parseSimpleVendorListXML(InputStream s) {
		logger.v("parseSimpleVendorListXML");
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);

			String code;
			ResultSimpleVendorList result = new ResultSimpleVendorList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);
			
			nl = doc.getElementsByTagName("nextpn");
			code = parseSingleNode(nl);
			logger.v("return nextpn simplevendorlist " + code);
			if(code != null)
				result.mNextPn = Integer.parseInt(code);

			nl = doc.getElementsByTagName("vendor");
			// nl.item(i) is non-null for every index below getLength, so parseSimpleVendorNode
			// never returns null inside this loop.
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				ResultSimpleVendorList.SimpleVendor v = parseSimpleVendorNode(en);
				result.mVendorList.add(v);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for a null element. Otherwise name and address are copied as read, and
	 * latitude, longitude and position are parsed only when present.
	 */
	public static ResultSimpleVendorList.SimpleVendor parseSimpleVendorNode(Element en)
	{
		ResultSimpleVendorList.SimpleVendor v = null;
		if(en == null)
			return v;
		v = new ResultSimpleVendorList.SimpleVendor();
		String address = getHtmlPart(en, "address", 0);
		logger.v("address = " + address);
		String name = getHtmlPart(en, "name", 0);
		logger.v("name = " + name);
		String position = getHtmlPart(en, "position", 0);
		logger.v("position = " + position);
		String longtidue = getHtmlPart(en, "longitude", 0);
		logger.v("longtitude = " + longtidue);
		String latitude = getHtmlPart(en, "latitude", 0);
		logger.v("latitude = " + latitude);

		v.mName = name;
		v.mAddress = address;
		
		if (latitude != null)
			v.mLatitude = Float.parseFloat(latitude);
		
		if (longtidue != null)
			v.mLongtidude = Float.parseFloat(longtidue);
		
		if(position != null)
			v.mPosition = Integer.parseInt(position);
		
		return v;
	}
	/**
	 * Reads rc, the regular tasks and the special tasks into one list.
	 */
	public static ResultTaskList parseTaskListXML(InputStream s) {
		try {
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);

			String code;
			ResultTaskList result = new ResultTaskList();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);

			// The tag task matches only elements named exactly task, so new_task elements are not
			// picked up here and are handled in the block below.
			nl = doc.getElementsByTagName("task");
			for (int i = 0; i < nl.getLength(); i++) {
				Element en = (Element) nl.item(i);
				ResultTaskList.Task t = parseTaskNode(en);
				result.mTaskList.add(t);
				// With press testing on, each regular task object is appended ten more times.
				// Special tasks are not duplicated.
				if(Constants.isPressTest){
					for(int tt = 0; tt < 10; tt++)
						result.mTaskList.add(t);
				}
			}

			// Special tasks are appended after all regular ones and marked mIsSpecial.
			// mSpecialTaskName is sized to the new_task count and holds their names in the same
			// order. For example, two new_task elements give a two-slot array and two extra list
			// entries.
			nl = doc.getElementsByTagName("new_task");
			if (nl != null && nl.getLength() > 0) {
				result.mHasSpecialTask = true;
				result.mSpecialTaskName = new String[nl.getLength()];
				for (int i = 0; i < nl.getLength(); i++) {
					Element en = (Element) nl.item(i);
					ResultTaskList.Task t = parseTaskNode(en);
					result.mSpecialTaskName[i] = t.mName;
					logger.v("final task name = " + t.mName);
					t.mIsSpecial = true;
					result.mTaskList.add(t);
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds a Task from one task element, including its props and its bonus. Every tag is matched
	 * at any depth below en.
	 */
	public static ResultTaskList.Task parseTaskNode(Element en)
	{
		ResultTaskList.Task t = new ResultTaskList.Task();
		String id = getHtmlPart(en, "id", 0);
		logger.v("task id = " + id);
		// id and expired are optional; an absent value keeps the Task default.
		if (id != null)
			t.mTaskID = Integer.parseInt(id);
		
		String expired = getHtmlPart(en, "expired", 0);
		logger.v("task expired = " + expired);
		if (expired != null)
			t.mExpired = expired;
		// name is kept only when non-empty. It is the first name in document order, so it is a
		// prop's or bonus's name if that element comes before the task's own name, or if the task
		// has no name of its own.
		String tname = getHtmlPart(en, "name", 0);
		if (tname != null && tname.length() > 0)
			t.mName = tname;
		
		// Props fill t.mProps by position j, so the array must have room for every prop element.
		// An extra prop throws ArrayIndexOutOfBoundsException, which the calling parser's catch
		// turns into a null result.
		NodeList nlSub = en.getElementsByTagName("prop");
		if (nlSub != null) {
			for (int j = 0; j < nlSub.getLength(); j++) {
				Element enSub = (Element) nlSub.item(j);
				String id1 = getHtmlPart(enSub, "id", 0);
				String picture = getHtmlPart(enSub, "picture", 0);
				logger.v("prop picture = " + picture);
				
				String invalidpicture = getHtmlPart(enSub, "invalid_picture", 0);
				logger.v("prop invalidpicture = " + invalidpicture);
				
				String active = getHtmlPart(enSub, "active", 0);
				String name = getHtmlPart(enSub, "name", 0);
				String des = getHtmlPart(enSub, "description", 0);

				String bigpicture = getHtmlPart(enSub, "big_picture", 0);
				
				String biginvalidpicture = getHtmlPart(enSub, "invalid_big_picture", 0);
				
				ResultTaskList.Prop p = new ResultTaskList.Prop();
				// Prop id and active are required; the picture, name and description fields are
				// copied as read.
				p.mID = Integer.parseInt(id1);
				p.mPhotoUrl = picture;
				
				p.mUnActivePhotoUrl = invalidpicture;
				
				p.mFlagActive = Integer.parseInt(active);
				p.mName = name;
				p.mDescription = des;

				p.mBigPhotoUrl = bigpicture;
				p.mUnActiveBigPhotoUrl = biginvalidpicture;
				
				t.mProps[j] = p;
			}
		}
		
		// Each bonus element overwrites t.mBonus, so only the last one in document order is kept.
		// Its id is required.
		nlSub = en.getElementsByTagName("bonus");
		if (nlSub != null) {
			for (int j = 0; j < nlSub.getLength(); j++) {
				ResultBonusList.Bonus b = new ResultBonusList.Bonus();
				Element enSub = (Element) nlSub.item(j);
				String id1 = getHtmlPart(enSub, "id", 0);
				logger.v("bonus id  = " + id1);
				String picture = getHtmlPart(enSub, "picture", 0);
				logger.v("bonus picture = " + picture);
				String name = getHtmlPart(enSub, "name", 0);
				logger.v("bonus name = " + name);
				String des = getHtmlPart(enSub, "description", 0);
				logger.v("bonus des = " + des);

				String bigpicture = getHtmlPart(enSub, "big_picture", 0);
				logger.v("prop bigpicture = " + bigpicture);

				b.mID = Integer.parseInt(id1);
				b.mPhotoUrl = picture;
				b.mName = name;
				b.mDescription = des;
				b.mBigPhotoUrl = bigpicture;
				
				t.mBonus = b;
			}
			
		}
		
		return t;	
	}

	/**
	 * Reads the check-in result: rc, the vendor id, the profile and the first prop, medal, task
	 * and bonus in the response.
	 */
	public static ResultCheckIn parseCheckInXML(InputStream s) {
		try {
			logger.v("parseCheckInXML()");
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			ResultCheckIn result = new ResultCheckIn();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);

			// vendor_id defaults to 0 when absent.
			nl = doc.getElementsByTagName("vendor_id");
			int chekinid = (parseSingleNode(nl) == null ? 0 : Integer
					.parseInt(parseSingleNode(nl)));

			logger.v("ResultCheckIn return chekinid = " + chekinid);
			result.mCheckinVendorID = chekinid;

			nl = doc.getElementsByTagName("profile");
			parseProfile(result, nl);

			// Each of prop, medal, task and bonus takes the first element of that name in document
			// order, which may be nested inside another element, such as a prop inside the task.
			nl = doc.getElementsByTagName("prop");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mCheckinProp = parsePropNode(en);
			}

			nl = doc.getElementsByTagName("medal");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mCheckinMedal = parseMedalNode(en);
			}

			// The task is parsed before the bonus so that its bonus id is available for the
			// comparison below.
			nl = doc.getElementsByTagName("task");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mLevelUpTask = parseTaskNode(en);
			}

			// The first bonus found may be the one nested in the task, because the search covers
			// the whole document. The comparison only runs when the check-in bonus, the task and
			// the task's bonus are all non-null.
			nl = doc.getElementsByTagName("bonus");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mCheckinBonus = parseBonusNode(en);
				// drop the bonus when it is the one already given by the level-up task
				if(result.mCheckinBonus != null && result.mLevelUpTask != null && 
						result.mLevelUpTask.mBonus != null && result.mCheckinBonus.mID == result.mLevelUpTask.mBonus.mID  )
				result.mCheckinBonus = null;
					
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the result of a treasure scan: rc, the profile and the first prop, bonus, task and
	 * new_task. Unlike parseCheckInXML, it reads no vendor id and does not remove a duplicate
	 * bonus.
	 */
	public static ResultTreasureScan parseTreasureScanXML(InputStream s) {
		try {
			logger.v("parseTreasureScanXML()");
			DocumentBuilderFactory factory = newSafeFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(s);
			String code;
			ResultTreasureScan result = new ResultTreasureScan();
			NodeList nl = doc.getElementsByTagName("rc");
			code = parseSingleNode(nl);
			logger.v("return code = " + code);
			if (code != null)
				result.mRC = Integer.parseInt(code);


			nl = doc.getElementsByTagName("profile");
			parseProfile(result, nl);

			nl = doc.getElementsByTagName("prop");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mCheckinProp = parsePropNode(en);
			}

			nl = doc.getElementsByTagName("bonus");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mCheckinBonus = parseBonusNode(en);
			}

			nl = doc.getElementsByTagName("task");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mLevelUpTask = parseTaskNode(en);
			}
			
			// The first new_task becomes mSpecialTask. Because the tag task does not match
			// new_task, this stays separate from mLevelUpTask.
			nl = doc.getElementsByTagName("new_task");
			if (nl != null && nl.getLength() > 0) {
				Element en = (Element) nl.item(0);
				result.mSpecialTask = parseTaskNode(en);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds a Bonus from one element. id and active are optional, and the message tag is stored
	 * in mNotes. Callers such as parseCommonXML may overwrite mFlagActive afterwards.
	 */
	public static ResultBonusList.Bonus parseBonusNode(Element en) {
		ResultBonusList.Bonus t = new ResultBonusList.Bonus();
		String id = getHtmlPart(en, "id", 0);
		logger.v("bonus id = " + id);
		
		String name = getHtmlPart(en, "name", 0);
		String picture = getHtmlPart(en, "picture", 0);
		String bigpicture = getHtmlPart(en, "big_picture", 0);
		String des = getHtmlPart(en, "description", 0);
		String active = getHtmlPart(en, "active", 0);
		
		String date = getHtmlPart(en, "date", 0);
		String extra_picture = getHtmlPart(en, "extra_picture", 0);
		String note = getHtmlPart(en, "message", 0);
		
		if (id != null)
			t.mID = Integer.parseInt(id);
		t.mName = name;
		t.mPhotoUrl = picture;
		t.mBigPhotoUrl = bigpicture;
		t.mDescription = des;
		
		t.mNotes = note ;
		
		if (active != null)
			t.mFlagActive = Integer.parseInt(active);
		t.mUseDate = date;
		t.mExtraPicUrl = extra_picture;
		return t;
	}
	
	/**
	 * Reads only id and name. The prop parsing inside parseTaskNode also reads the pictures, the
	 * description and the active flag.
	 */
	public static ResultTaskList.Prop parsePropNode(Element en)
	{
		ResultTaskList.Prop p = new ResultTaskList.Prop();
		String id = getHtmlPart(en, "id", 0);
		logger.v("prop id = " + id);
		String name = getHtmlPart(en, "name", 0);
		logger.v("prop name = " + name);
		
		if (id != null)
			p.mID = Integer.parseInt(id);
		
		p.mName = name;
		return p;
	}

	/**
	 * Returns the text of the index-th element named tag below e, at any depth and in document
	 * order. It returns null when e is null, when the index is out of range or when that element
	 * has no child. For example, with e = <task><name>A</name><prop><name>B</name></prop></task>,
	 * tag "name" and index 1 give "B".
	 */
	public static String getHtmlPart(Element e, String tag, int index) {
		String result = null;
		if (e == null) {
			return result;
		}
		NodeList list = e.getElementsByTagName(tag);
		if (e != null) {
			try {

				// NodeList.item returns null for an out-of-range index, so no bounds check is
				// needed. Any other exception is printed and mapped to null instead of being
				// passed on.
				Element node = (Element) list.item(index);
				if (node != null && node.getFirstChild() != null)
					result = node.getFirstChild().getNodeValue();
			} catch (Exception ex) {
				ex.printStackTrace();
				result = null;
			}

		}
		return result;
	}

}
