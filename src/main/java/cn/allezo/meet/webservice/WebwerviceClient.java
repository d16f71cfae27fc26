/*
 * Wraps each remote web-service operation of the app in one client method: the method fills two
 * lists, parameter names and their values, and passes them with an operation name to a fresh
 * WebserviceServer. Model objects such as UserApp, Device, DeviceBound, FileRecord and FileGood
 * are turned into JSON with Gson and sent as single string parameters. Most methods return the
 * server's reply string unchanged, while a few normalize empty replies, parse a count, or get
 * typed lists from dedicated WebserviceServer calls. The only state the class keeps is the log
 * tag. createMessageSeq depends on findUserApp, and uploadImage shrinks and Base64-encodes a
 * bitmap before sending it.
 */
package cn.allezo.meet.webservice;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import cn.allezo.meet.common.Device;
import cn.allezo.meet.common.DeviceAllInfo;
import cn.allezo.meet.common.DeviceBound;
import cn.allezo.meet.common.FileGood;
import cn.allezo.meet.common.FileRecord;
import cn.allezo.meet.common.FileReview;
import cn.allezo.meet.common.FriendApp;
import cn.allezo.meet.common.UserApp;
import cn.allezo.meet.common.WebserviceServer;
import cn.allezo.meet.utils.Logger;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 此类是一个连接webservice的方法类
 * 在此类加入对于webservice的访问
 */
public class WebwerviceClient {
	/**
	 * Log tag; in the shown code it is used only by the size message in uploadImage.
	 */
	private final String TAG = "WebwerviceClient";

	/**
	 * 生成手机校验码
	 *
	 * @param phone
	 *            手机号码
	 * @param send_date
	 *            发送时间
	 * @param result
	 *            为"2"时不检查用户是否已存在
	 * @return 服务器返回的结果；用户已存在且未跳过检查时返回"2"
	 */
	public String createMessageSeq(String phone, String send_date,
								   String result) {
		// The two lists are paired by position, so the i-th name in parameList is sent with the
		// i-th value in valueList. The name strings are what the server receives, so they must
		// match its parameter names exactly.
		WebserviceServer webserviceServer = new WebserviceServer();
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("phone");
		parameList.add("send_date");
		valueList.add(phone);
		valueList.add(send_date);
		// With result "2" the existence check is skipped and a code is requested straight away,
		// for example when the phone number is expected to belong to an existing user.
		if ("2".equals(result)) {
			// 跳过用户是否存在的检查，直接请求验证码
			resultStr = webserviceServer.callWebservice("createMessageSeq",
					parameList, valueList);
			return resultStr;
		} else {
			// The phone number is passed as the user_id for the lookup. A null UserApp means no
			// user was found, and only then is a code requested.
			UserApp userApp = findUserApp(phone);
			if (userApp == null) {
				resultStr = webserviceServer.callWebservice("createMessageSeq",
						parameList, valueList);
				return resultStr;
			} else {
				// The remote call is not made in this case. The caller gets "2" to mean the user
				// already exists.
				resultStr = "2";
				return resultStr;
			}
		}
	}

	/**
	 * 判断手机验证码是否正确
	 *
	 * @param phone
	 *            手机id
	 * @param messageSeq
	 *            手机验证码
	 * @param now_date
	 *            当前时间
	 * @return 服务器返回的结果
	 */
	public String validMessageSeq(String phone, String messageSeq,
								  String now_date) {
		WebserviceServer webserviceServer = new WebserviceServer();
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		// Three pairs are sent in the order phone, messageSeq, now_date. The reply is returned as
		// is, so how a valid or invalid code is reported is up to the server's string.
		parameList.add("phone");
		parameList.add("messageSeq");
		parameList.add("now_date");
		valueList.add(phone);
		valueList.add(messageSeq);
		valueList.add(now_date);
		resultStr = webserviceServer.callWebservice("validMessageSeq",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 注册登录
	 *
	 * @param userApp
	 *            用户的对象模型
	 * @return 服务器返回的结果
	 */
	public String insertUserApp(UserApp userApp) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		Gson gson = new Gson();
		String resultStr = "";
		// The whole UserApp is serialized, so any field set on it goes to the server in the single
		// userAppJson parameter.
		String userAppJson = gson.toJson(userApp);
		parameList.add("userAppJson");
		valueList.add(userAppJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("insertUserApp", parameList,
				valueList);
		return resultStr;
	}

	/**
	 * 登录
	 *
	 * @param user_id
	 *            用户主键
	 * @param password
	 *            登录密码
	 * @param device_id
	 *            设备id
	 * @return 服务器返回的结果
	 */
	public String login(String user_id, String password, String device_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		parameList.add("password");
		parameList.add("device_id");
		valueList.add(user_id);
		valueList.add(password);
		valueList.add(device_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The password goes as a plain string parameter together with user and device ids. The raw
		// reply is passed back for the caller to interpret.
		resultStr = webserviceServer.callWebservice("login", parameList,
				valueList);
		return resultStr;
	}

	/**
	 * 退出登录
	 *
	 * @param user_id
	 *            用户主键
	 * @param device_id
	 *            设备id
	 */
	public void loginOut(String user_id, String device_id) throws IOException,
			XmlPullParserException {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		parameList.add("user_id");
		parameList.add("device_id");
		valueList.add(user_id);
		valueList.add(device_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// callWebserviceNo gives back nothing, so this method cannot report the server's answer.
		// Unlike the String-returning methods it declares IOException and XmlPullParserException,
		// which callers must handle.
		webserviceServer.callWebserviceNo("loginOut", parameList, valueList);
	}

	/**
	 * 上传头像的方法
	 *
	 * @param filename
	 *            文件名称
	 * @param phone
	 *            手机号码
	 * @param bitmap
	 *            头像图片，压缩后以base64上传
	 * @return 服务器返回的结果
	 */
	public String uploadImage(String filename, String phone, Bitmap bitmap) {
		// Byte budget for the first resize. Scaling width and height by s scales the pixel count,
		// and roughly the JPEG size, by s squared, so the scale is chosen as the square root of
		// this budget over the measured size.
		float small = 20480;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// A first JPEG encode at quality 85 is made only to measure the image's compressed size.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
		int length = outStream.toByteArray().length;
		// Worked example: a first encode of 81920 bytes gives sqrt(20480 / 81920) = sqrt(0.25) =
		// 0.5, halving both sides. An encode of 5120 bytes gives sqrt(4) = 2, so small images are
		// enlarged at this step.
		float endWidth = (float) Math.sqrt(small / (float) length);
		Matrix matrix = new Matrix();
		// 缩放图片动作
		matrix.setScale(endWidth, endWidth);
		// A new bitmap is drawn through the matrix with filtering on, and the local reference is
		// replaced, so later steps work on the resized copy.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// The stream is cleared before re-encoding. Otherwise the new JPEG bytes would be appended
		// to the old ones and the size check below would count both.
		outStream.reset();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
		// The image is re-encoded until it is at most 8192 bytes. Each pass scales the current
		// bitmap again, so after n passes the sides are 0.9 to the n of their size after the first
		// resize, and the pixel count is 0.81 to the n.
		while (outStream.toByteArray().length > 8192) {
			// setScale replaces, rather than composes with, the earlier scale held in the same
			// Matrix, so each pass applies exactly 0.9.
			matrix.setScale(0.9f, 0.9f);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			outStream.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
		}
		Logger.d(TAG, "ByteArraylength is:" + outStream.toByteArray().length);
		// NO_WRAP yields one line with no newlines, suitable as a single string parameter. For
		// 8192 bytes the text is 4 * ceil(8192 / 3) = 10924 characters.
		String image = new String(Base64.encode(outStream.toByteArray(),
				Base64.NO_WRAP));
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("filename");
		parameList.add("image");
		parameList.add("phone");
		valueList.add(filename);
		valueList.add(image);
		valueList.add(phone);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("uploadImage", parameList,
				valueList);
		return resultStr;
	}

	/**
	 * 下载用户头像的方法
	 *
	 * @param user_id
	 *            用户名称
	 * @return base64位的图片字符串
	 */
	public String downloadImage(String user_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		valueList.add(user_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("downloadImage", parameList,
				valueList);
		return resultStr;
	}

	/**
	 * 获取用户的名称,头像信息
	 *
	 * @param user_id
	 * @return UserApp
	 */
	public UserApp findUserApp(String user_id) {
		Gson gson = new Gson();
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		valueList.add(user_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The remote operation name differs from the method name, and it is the string that
		// decides what the server runs.
		resultStr = webserviceServer.callWebservice("findUserNameByUserId",
				parameList, valueList);
		UserApp userApp = new UserApp();
		// Gson returns null for a null or empty reply, which createMessageSeq treats as "no such
		// user". A reply that is not valid JSON for UserApp makes Gson throw instead.
		userApp = gson.fromJson(resultStr, UserApp.class);
		return userApp;
	}

	/**
	 * 插入设备
	 *
	 * @param device
	 *            设备的对象模型
	 * @param userApp
	 *            绑定设备的用户
	 * @return 服务器返回的结果
	 */
	public String insertDevice(Device device, UserApp userApp) {
		// The binding record is built here from the device and the user, not supplied by the
		// caller.
		DeviceBound deviceBound = new DeviceBound();
		deviceBound.setUser_id(userApp.getUser_id());
		deviceBound.setDevice_id(device.getDevice_id());
		deviceBound.setDevice_name(device.getDevice_name());
		deviceBound.setHx_main_id(userApp.getUser_id());
		// The secondary id is the user id followed directly by the device id, for example "u1" and
		// "d7" give "u1d7".
		deviceBound.setHx_other_id(userApp.getUser_id()
				+ device.getDevice_id());
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// Three JSON parameters are sent together: the device, the full user object, and the
		// derived binding.
		String deviceJson = gson.toJson(device);
		String userAppJson = gson.toJson(userApp);
		String deviceBoundJson = gson.toJson(deviceBound);
		parameList.add("deviceJson");
		parameList.add("userAppJson");
		parameList.add("deviceBoundJson");
		valueList.add(deviceJson);
		valueList.add(userAppJson);
		valueList.add(deviceBoundJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("insertDevice", parameList,
				valueList);
		return resultStr;
	}

	/**
	 * 设备的绑定
	 *
	 * @param deviceBound
	 *            设备绑定的对象模型
	 * @return 服务器返回的结果
	 */
	public String deviceBound(DeviceBound deviceBound) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// The caller's DeviceBound is sent as is, with none of the derived ids that insertDevice
		// fills in.
		String deviceBoundJson = gson.toJson(deviceBound);
		parameList.add("deviceBoundJson");
		valueList.add(deviceBoundJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("deviceBound", parameList,
				valueList);
		return resultStr;
	}

	/**
	 * 插入文件记录
	 *
	 * @param fileRecord
	 * @return
	 */
	public String insertFileRecord(FileRecord fileRecord) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// The record is sent whole as JSON, so unset fields are left to Gson's defaults (null
		// fields are omitted).
		String fileRecordJson = gson.toJson(fileRecord);
		parameList.add("fileRecordJson");
		valueList.add(fileRecordJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("insertFileRecord",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 插入评论内容到服务器
	 *
	 * @param fileReview
	 * @return
	 */
	public String insertFileReview(FileReview fileReview) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// The review object is serialized as one JSON parameter, and the reply string is returned
		// unparsed.
		String fileReviewJson = gson.toJson(fileReview);
		parameList.add("fileReviewJson");
		valueList.add(fileReviewJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("insertFileReview",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 插入好友表
	 *
	 * @param friendApp
	 * @return
	 */
	public String insertFriendApp(FriendApp friendApp) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// Same single-JSON pattern as the other insert methods, with the reply returned as is.
		String friendAppJson = gson.toJson(friendApp);
		parameList.add("friendAppJson");
		valueList.add(friendAppJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("insertFriendApp",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 查找好友列表
	 *
	 * @param user_id
	 * @return
	 */
	public List<UserApp> findFriendApp(String user_id) {
		List<String> parameList = new ArrayList<String>();
		// Values are held as Object because this WebserviceServer call takes a List of Object
		// rather than of String.
		List<Object> valueList = new ArrayList<Object>();
		parameList.add("user_id");
		valueList.add(user_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// This call gives back parsed UserApp objects, so the method returns a list rather than a
		// reply string.
		List<UserApp> userAppList = webserviceServer.callWebserviceUserApp(
				"findFriendApp", parameList, valueList);
		return userAppList;
	}

	/**
	 * 我的设备列表
	 *
	 * @param user_id
	 * @return
	 */
	public List<DeviceAllInfo> findMyDevice(String user_id) {
		List<String> parameList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		parameList.add("user_id");
		valueList.add(user_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Like findFriendApp, this uses a dedicated call that returns typed DeviceAllInfo items.
		List<DeviceAllInfo> deviceAllInfoList = webserviceServer
				.callWebserviceDevice("findMyDevice", parameList, valueList);
		return deviceAllInfoList;
	}

	/**
	 * 获取评论列表
	 *
	 * @param file_id
	 * @param pageNum
	 * @param count
	 * @return
	 */
	public String findFileReview(String file_id, int pageNum, int count) {
		List<String> parameList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		String strJson = null;
		parameList.add("file_id");
		parameList.add("pageNum");
		parameList.add("count");
		valueList.add(file_id);
		// pageNum and count are autoboxed to Integer, which is why the value list is typed as
		// Object.
		valueList.add(pageNum);
		valueList.add(count);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Unlike findAllFile, an empty reply is returned as is and is not mapped to null.
		strJson = webserviceServer.callWebserviceNew("findFileReview",
				parameList, valueList);
		return strJson;
	}

	// ================================================================================
	// 个人设置
	// =================================================================================
	/**
	 * 更新用户的密码
	 *
	 * @param user_id
	 *            手机号
	 * @param user_password
	 *            密码
	 * @return 服务器返回的结果
	 */
	public String updatePassWord(String user_id, String user_password) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		parameList.add("user_password");
		valueList.add(user_id);
		valueList.add(user_password);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("updatePassWord",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 更新用户的名称
	 *
	 * @param user_id
	 *            手机号
	 * @param userName
	 *            用户名称
	 * @return 服务器返回的结果
	 */
	public String updateUserName(String user_id, String userName) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		// The wire name is "user_name" although the Java parameter is userName, and the wire name
		// must stay as the server expects it.
		parameList.add("user_name");
		valueList.add(user_id);
		valueList.add(userName);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("updateUserName",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 列出所有内容<br>
	 * 全部文件接口<br>
	 *
	 * @param fileType
	 *            文件类型
	 * @param orderBy
	 *            排序方式
	 * @param pageNum
	 *            页码
	 * @param count
	 *            每页条数
	 * @param now_date
	 *            本地当前时间
	 * @return string类型的返回值，为空时返回null
	 */
	public String findAllFile(String fileType, String orderBy, int pageNum,
							  int count, String now_date) {
		List<String> parameList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		String strJson = null;
		parameList.add("fileType");
		parameList.add("orderBy");
		parameList.add("pageNum");
		parameList.add("count");
		parameList.add("now_date");
		valueList.add(fileType);
		valueList.add(orderBy);
		// Paging values go as Integer objects between the two strings. Their position must match
		// "pageNum" and "count" in parameList.
		valueList.add(pageNum);
		valueList.add(count);
		valueList.add(now_date);
		WebserviceServer webserviceServer = new WebserviceServer();
		strJson = webserviceServer.callWebserviceNew("findAllFile",
				parameList, valueList);
		// Both a null and an empty reply become null, so callers need only one check for "no
		// data".
		if (strJson == null || "".equals(strJson)) {
			return null;
		}
		return strJson;
	}

	/**
	 * 列出所有内容<br>
	 *
	 * @param fileType
	 *            文件类型
	 * @param orderBy
	 *            排序方式
	 * @param pageNum
	 *            页码
	 * @param count
	 *            每页条数
	 * @param now_date
	 *            本地当前时间
	 * @return string类型的返回值，为空时返回null
	 */
	public String findAllFileNew(String fileType, String orderBy, int pageNum,
								 int count, String now_date) {
		List<String> parameList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		String strJson = null;
		parameList.add("fileType");
		parameList.add("orderBy");
		parameList.add("pageNum");
		parameList.add("count");
		parameList.add("now_date");
		valueList.add(fileType);
		valueList.add(orderBy);
		valueList.add(pageNum);
		valueList.add(count);
		valueList.add(now_date);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Same parameters as findAllFile; only the operation name sent to the server differs.
		strJson = webserviceServer.callWebserviceNew("findAllFileNew",
				parameList, valueList);
		if (strJson == null || "".equals(strJson)) {
			return null;
		}
		return strJson;
	}

	/**
	 * 我的文件
	 *
	 * @param fileType
	 *            文件类型
	 * @param orderBy
	 *            排序方式
	 * @param user_id
	 *            手机号
	 * @param pageNum
	 *            页码
	 * @param count
	 *            每页条数
	 * @return string类型的返回值，为空时返回null
	 */
	public String findMyFile(String fileType, String orderBy, String user_id,
							 int pageNum, int count) {
		List<String> parameList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		String strJson = null;
		parameList.add("fileType");
		parameList.add("orderBy");
		parameList.add("user_id");
		parameList.add("pageNum");
		parameList.add("count");
		valueList.add(fileType);
		valueList.add(orderBy);
		valueList.add(user_id);
		valueList.add(pageNum);
		valueList.add(count);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Here user_id sits between orderBy and pageNum, and the value order follows the same
		// order.
		strJson = webserviceServer.callWebserviceNew("findMyFile", parameList,
				valueList);
		if (strJson == null || "".equals(strJson)) {
			return null;
		}
		return strJson;
	}

	/**
	 * 当前的用户的好友列表状态
	 *
	 * @param friend_id
	 *            用户主键
	 * @return 服务器返回的结果
	 */
	public String findFriendAppState(String friend_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("friend_id");
		valueList.add(friend_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The friend's id alone is sent, and the reply string is passed back for the caller to
		// interpret.
		resultStr = webserviceServer.callWebservice("findFriendAppState",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 删除我的设备
	 *
	 * @param device_id
	 *            设备主键
	 * @return 服务器返回的结果
	 */
	public String deleteDeviceBound(String device_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("device_id");
		valueList.add(device_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Only the device id is sent, not the user id.
		resultStr = webserviceServer.callWebservice("deleteDeviceBound",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 删除好友
	 *
	 * @param user_id
	 *            用户主键
	 * @param friend_id
	 *            好友主键
	 * @return 服务器返回的结果
	 */
	public String deleteFriendApp(String user_id, String friend_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		parameList.add("friend_id");
		valueList.add(user_id);
		valueList.add(friend_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Both ids are sent, in the order user_id then friend_id.
		resultStr = webserviceServer.callWebservice("deleteFriendApp",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 更新设备的信息
	 *
	 * @param device
	 *            设备的实体类
	 * @return 服务器返回的结果
	 */
	public String updateDeviceInfo(Device device) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// The full Device is serialized, while updateDeviceName sends only id and name.
		String deviceJson = gson.toJson(device);
		parameList.add("deviceJson");
		valueList.add(deviceJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("updateDeviceInfo",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 更新设备的名称
	 *
	 * @param device_id
	 *            设备主键
	 * @param name
	 *            设备名称
	 * @return 服务器返回的结果
	 */
	public String updateDeviceName(String device_id, String name) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("device_id");
		parameList.add("name");
		valueList.add(device_id);
		valueList.add(name);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Two plain string parameters are sent, with no JSON wrapping.
		resultStr = webserviceServer.callWebservice("updateDeviceName",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 删除文件记录(FileRecord)
	 *
	 * @param file_id
	 *            上架文件主键
	 * @return 服务器返回的结果
	 */
	public String deleteFileRecord(String file_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("file_id");
		valueList.add(file_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Only the file id is sent, and the reply is returned unchanged.
		resultStr = webserviceServer.callWebservice("deleteFileRecord",
				parameList, valueList);
		return resultStr;
	}

	/**
	 查找当前文件的点赞的数量
	 *
	 * @param file_id
	 *            文件主键
	 * @return 数量，无结果时为0
	 */
	public long findFileGoodCount(String file_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		parameList.add("file_id");
		valueList.add(file_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		String resultStr = webserviceServer.callWebservice("findFileGoodCount",
				parameList, valueList);
		// A null or empty reply is read as a count of zero.
		if (resultStr == null || "".equals(resultStr)) {
			return 0;
		}
		// The reply is parsed as an int and widened to long, for example "42" gives 42. Text that
		// is not an int-range number throws NumberFormatException.
		return Integer.parseInt(resultStr);
	}

	/**
	 * 给文件点赞
	 *
	 * @param file_id
	 *            上架文件
	 * @param user_id
	 *            用户主键
	 * @return 服务器返回的结果
	 */
	public String insertFileGood(String file_id, String user_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		// Only the file and user ids are set on the FileGood, and fields left null are omitted
		// from the JSON by Gson's default settings.
		FileGood fileGood = new FileGood();
		fileGood.setFile_id(file_id);
		fileGood.setUser_id(user_id);
		String fileGoodJson = gson.toJson(fileGood);
		parameList.add("fileGoodJson");
		valueList.add(fileGoodJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		resultStr = webserviceServer.callWebservice("insertFileGood",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 添加文件的点击量
	 *
	 * @param file_id
	 *            文件的主键
	 */
	public void addPlayNum(String file_id) throws IOException,
			XmlPullParserException {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		parameList.add("file_id");
		valueList.add(file_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Nothing is returned, so the caller cannot tell from here whether the count went up.
		webserviceServer.callWebserviceNo("addPlayNum", parameList, valueList);
	}

	/**
	 查询当前文件对应的点击量
	 *
	 * @param file_id
	 *            文件的主键
	 * @return 数字，无结果时为0
	 */
	public long findPlayNum(String file_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		parameList.add("file_id");
		valueList.add(file_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		String resultStr = webserviceServer.callWebservice("findPlayNum", parameList, valueList);
		// Same handling as findFileGoodCount: an empty or null reply gives 0, and a numeric string
		// is parsed as an int.
		if (resultStr == null || "".equals(resultStr)) {
			return 0;
		}
		return Integer.parseInt(resultStr);
	}

	/**
	 查询这个用户给文件点赞了没有
	 *
	 * @param file_id
	 *            上架文件主键
	 * @param user_id
	 *            用户主键
	 * @return 服务器返回的结果
	 */
	public String validFileGood(String file_id, String user_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("file_id");
		parameList.add("user_id");
		valueList.add(file_id);
		valueList.add(user_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The reply is returned raw, so the meaning of "liked" and "not liked" lies in the
		// server's string.
		resultStr = webserviceServer.callWebservice("validFileGood",
				parameList, valueList);
		return resultStr;
	}

	/**
	 * 排行榜列表
	 *
	 * @param pageNum
	 *            页码
	 * @param count
	 *            条数
	 * @return list
	 */
	public String findFileRanking(int pageNum, int count) {
		List<String> parameList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		String resultStr = "";
		parameList.add("pageNum");
		parameList.add("count");
		valueList.add(pageNum);
		valueList.add(count);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The reply from callWebserviceNew is returned without the empty-to-null mapping used by
		// findAllFile.
		resultStr = webserviceServer.callWebserviceNew("findFileRanking", parameList, valueList);
		return resultStr;
	}

	/**
	 更新FileRecord的信息
	 *
	 * @param fileRecord 文件记录
	 * @return 服务器返回的结果
	 */
	public String updateFileRecord(FileRecord fileRecord) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		Gson gson = new Gson();
		String fileRecordJson = gson.toJson(fileRecord);
		parameList.add("fileRecordJson");
		valueList.add(fileRecordJson);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The record is sent whole, so whatever the caller has set on it is what the server
		// receives.
		resultStr = webserviceServer.callWebservice("updateFileRecord", parameList, valueList);
		return resultStr;
	}

	/**
	 根据user_id查询我的排名<br>
	 *
	 * @param user_id 用户主键
	 * @return 排在多少名
	 */
	public String findMyFileRanking(String user_id) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("user_id");
		valueList.add(user_id);
		WebserviceServer webserviceServer = new WebserviceServer();
		// Only the user id is sent, and the rank comes back as the server's reply string.
		resultStr = webserviceServer.callWebservice("findMyFileRanking", parameList, valueList);
		return resultStr;
	}

	/**
	 获取敏感词<br>
	 *
	 * @return 所有的敏感词
	 */
	public String findSentiveStr() {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		WebserviceServer webserviceServer = new WebserviceServer();
		// The operation takes no parameters, and null is passed for both lists.
		resultStr = webserviceServer.callWebservice("findSentiveStr", null, null);
		return resultStr;
	}

	/**
	 查询当前的版本号<br>
	 *
	 * @param type_code  类别
	 * @param client_id  客户端
	 * @param old_version  当前版本
	 * @return json
	 */
	public String findVersion(String type_code, String client_id, String old_version) {
		List<String> parameList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String resultStr = "";
		parameList.add("type_code");
		parameList.add("client_id");
		parameList.add("old_version");
		valueList.add(type_code);
		valueList.add(client_id);
		valueList.add(old_version);
		WebserviceServer webserviceServer = new WebserviceServer();
		// The three strings are sent in the order type_code, client_id, old_version, and the JSON
		// reply is returned unparsed.
		resultStr = webserviceServer.callWebservice("findVersion", parameList, valueList);
		return resultStr;
	}
}
