/*
 * Sends SOAP 1.0 requests to one fixed service endpoint and reads back either the text of the
 * first response property or a list of objects parsed from JSON with Gson. Every public method
 * follows the same path: build a SoapObject named after the method in nameSpace, attach a systemID
 * header holding userID and password text children, bind parameters pairwise from a key list and a
 * value list, then post through HttpTransportSE with nameSpace plus method name as the SOAP
 * action. Instances keep no mutable state, because each call builds its own request, envelope and
 * transport. Transport failures are logged and swallowed everywhere except callWebserviceNo, which
 * lets them reach the caller.
 */
package cn.allezo.meet.common;

import cn.allezo.meet.utils.Logger;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * webservice服务类
 *
 */
public class WebserviceServer {
	/**命名空间---一般是目标的命名空间*/
	final String nameSpace = "http://serviceInterface.vendor.example/";
	/**服务器地址（scheme://host:port），系统属性 allezo.server 可改*/
	public static final String SERVER = System.getProperty("allezo.server", "http://203.0.113.10:8080");
	/**服务端提供的url*/
	final String endPoint = SERVER + "/app/services/Service";
	/**
	 * Sent as the text of the userID header element on every request made by this class.
	 */
	final String uesr_name = "YOUR_USER_ID";
	/**
	 * Sent as the text of the password header element, next to uesr_name, on every request.
	 */
	final String uesr_password = "YOUR_PASSWORD";
	/**
	 * Built on the same SERVER prefix as endPoint, so setting allezo.server moves both; the
	 * trailing slash lets a file name be appended directly.
	 */
	public static final String imgPingUrl = SERVER + "/app/images/";
	
	/**
	 * 调用无参数的webservice接口,并返回结果
	 * @param methodName
	 * @return
	 */
	public String callWebservice(String methodName)  {
		// 注意:方法命名空间要和方法所在的类的命名空间一致
		SoapObject request = new SoapObject(nameSpace, methodName);
		// 请求头：systemID 下带用户名和密码
		Element[] header = new Element[1];
		// The header array holds exactly one element, and its name and two children must be filled
		// in before the array is assigned to headerOut.
		header[0] = new Element();			
		header[0].setName("systemID");
		Element username = new Element();
		username.setName("userID");
		username.addChild(org.kxml2.kdom.Node.TEXT, uesr_name);
		// The userID element holds its value as a TEXT node and is itself nested as an ELEMENT
		// node, producing systemID/userID/value in the SOAP Header.
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, username);
		
		Element password = new Element();
		password.setName("password");
		password.addChild(org.kxml2.kdom.Node.TEXT, uesr_password);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, password);
		//注意：SoapSerializationEnvelope的版本;
		SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER10);
		// headerOut is written into the SOAP Header and bodyOut into the Body when the transport
		// serialises the envelope.
		envelope.headerOut = header;
		envelope.bodyOut = request;
		// The dotNet flag switches ksoap2 to the request style expected by .NET-hosted services.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		//为了请求到指定的URL
		HttpTransportSE ht = new HttpTransportSE(endPoint);
		// A failure here is only logged, so execution still reaches the response handling below,
		// where an unset or fault body ends in a null result.
		try {
			//使用：soapAction+methodName.才是对应方法的的方法名
			ht.call(nameSpace + methodName, envelope);
		} catch (Exception e) {
			Logger.i("exception", "访问无参数的webservice接口抛出异常信息!");
			e.printStackTrace();
		}
		try {
			SoapObject object = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// bodyIn is a SoapFault when the server answers with a fault and null when no response was
		// parsed; the instanceof test turns both into null instead of throwing ClassCastException.
		SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;				
		if (object != null && !"".equals(object)) {						
			// Only the first property of the response body is returned, as its toString text, so
			// the reply must carry at least one property.
			return object.getProperty(0).toString();
		}
		return null;
	} 
	
	/**
	 * 调用无返回值接口访问网络方法
	 * @param methodName
	 * @param params_key
	 * @param params_Value
	 */
	public void callWebserviceNo(String methodName,List<String> params_key, 
			List<String> params_Value)throws IOException,XmlPullParserException  {
		// 注意:方法命名空间要和方法所在的类的命名空间一致
		SoapObject request = new SoapObject(nameSpace, methodName);
		// 请求头：systemID 下带用户名和密码
		Element[] header = new Element[1];
		header[0] = new Element();			
		header[0].setName("systemID");
		Element username = new Element();
		username.setName("userID");
		username.addChild(org.kxml2.kdom.Node.TEXT, uesr_name);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, username);
		
		Element password = new Element();
		password.setName("password");
		password.addChild(org.kxml2.kdom.Node.TEXT, uesr_password);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, password);
		//注意：SoapSerializationEnvelope的版本;
		SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.headerOut = header;
		//此时只是做了一个参数的绑定,可以绑定多个
		for (int i = 0; i < params_key.size(); i++) {
			// Keys and values are paired by index, so params_Value must be at least as long as
			// params_key; extra values are ignored, and an empty key list sends the method with no
			// parameters.
			String key = params_key.get(i);
			String value = params_Value.get(i);
			request.addProperty(key, value);
		}
		envelope.bodyOut = request;
		envelope.dotNet = true;
		// No try block surrounds the call that follows, so IOException and XmlPullParserException
		// reach the caller, and any response body is never read.
		envelope.setOutputSoapObject(request);
		//为了请求到指定的URL
		HttpTransportSE ht = new HttpTransportSE(endPoint);
			//使用：soapAction+methodName.才是对应方法的的方法名
			ht.call(nameSpace + methodName, envelope);
	}
	
	/**
	 * 调用有返回值webservice接口,并返回结果
	 * @param methodName
	 * @param params_key
	 * @param params_Value
	 * @return
	 */
	public String callWebservice(String methodName,List<String> params_key, 
			List<String> params_Value)  {
		// 注意:方法命名空间要和方法所在的类的命名空间一致
		SoapObject request = new SoapObject(nameSpace, methodName);
		Element[] header = new Element[1];
		header[0] = new Element();			
		header[0].setName("systemID");
		Element username = new Element();
		username.setName("userID");
		username.addChild(org.kxml2.kdom.Node.TEXT, uesr_name);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, username);
		
		Element password = new Element();
		password.setName("password");
		password.addChild(org.kxml2.kdom.Node.TEXT, uesr_password);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, password);
		//注意：SoapSerializationEnvelope的版本;
		SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.headerOut = header;
		//此时只是做了一个字符串参数的绑定,可以绑定多个(如果不需要传参数值进去)
		if (params_key != null) {
			// A null params_key skips binding entirely, letting this overload also call methods
			// without parameters; params_Value is then never read and may be null.
			for (int i = 0; i < params_key.size(); i++) {
				String key = params_key.get(i);
				String value = params_Value.get(i);
				request.addProperty(key, value);
			}
		}
		envelope.bodyOut = request;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		//为了请求到指定的URL，endPoint为请求的webservice的地址
		HttpTransportSE ht = new HttpTransportSE(endPoint);
		// Errors are logged and swallowed so the method can still inspect bodyIn and return null
		// rather than throw.
		try {
			//使用：soapAction+methodName.才是对应方法的的方法名
			ht.call(nameSpace + methodName, envelope);
		} catch (Exception e) {
			Logger.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
			e.printStackTrace();
		}
		SoapObject object =null;
		try {
			// A direct cast is used here: a SoapFault body throws ClassCastException, which is
			// caught and turned into null, while a null bodyIn passes the cast and is stopped by
			// the check below.
			object = (SoapObject) envelope.bodyIn;
		} catch (Exception e) {
			Logger.e("exception", "webservice接口抛出"+e);
			return null;
		}				
			
		if (object != null && !"".equals(object)) {
			// The first response property is taken as the whole result, the same as in the
			// no-argument overload.
			String result= object.getProperty(0).toString();
			return result;
		}
		return null;
	}
	
	/**
	 * 调用有返回值webservice接口,并返回结果(用于传值list)
	 * @param methodName
	 * @param params_key
	 * @param params_Value
	 * @return
	 */
	public String callWebserviceNew(String methodName,List<String> params_key, 
			List<Object> params_Value)  {
		// 注意:方法命名空间要和方法所在的类的命名空间一致
		SoapObject request = new SoapObject(nameSpace, methodName);
		Element[] header = new Element[1];
		header[0] = new Element();			
		header[0].setName("systemID");
		Element username = new Element();
		username.setName("userID");
		username.addChild(org.kxml2.kdom.Node.TEXT, uesr_name);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, username);
		
		Element password = new Element();
		password.setName("password");
		password.addChild(org.kxml2.kdom.Node.TEXT, uesr_password);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, password);
		//注意：SoapSerializationEnvelope的版本;
		SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.headerOut = header;
		//此时只是做了一个字符串参数的绑定,可以绑定多个
			for (int i = 0; i < params_key.size(); i++) {
				String key = params_key.get(i);
				// Values are Objects, so callers can bind non-string parameters such as lists;
				// each is handed to addProperty unchanged.
				Object value = params_Value.get(i);
				request.addProperty(key, value);
			}
		envelope.bodyOut = request;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		//为了请求到指定的URL，endPoint为请求的webservice的地址
		HttpTransportSE ht = new HttpTransportSE(endPoint);
		try {
			//使用：soapAction+methodName.才是对应方法的的方法名
			ht.call(nameSpace + methodName, envelope);
		} catch (Exception e) {
			Logger.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
			e.printStackTrace();
		}
		// Same fault and null handling as the no-argument overload: anything other than a
		// SoapObject yields a null result.
		SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		if (object != null && !"".equals(object)) {
			String result= object.getProperty(0).toString();
			return result;
		}
		return null;
	}
	
	/**
	 * 访问用户的app信息，每个返回属性解析为一个UserApp
	 * @param methodName
	 * @param params_key
	 * @param params_Value
	 * @return
	 */
	public  List<UserApp> callWebserviceUserApp(String methodName,List<String> params_key, 
			List<Object> params_Value)  {
		// 注意:方法命名空间要和方法所在的类的命名空间一致
		SoapObject request = new SoapObject(nameSpace, methodName);
		// 请求头：systemID 下带用户名和密码
		Element[] header = new Element[1];
		header[0] = new Element();			
		header[0].setName("systemID");
		Element username = new Element();
		username.setName("userID");
		username.addChild(org.kxml2.kdom.Node.TEXT, uesr_name);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, username);
		
		Element password = new Element();
		password.setName("password");
		password.addChild(org.kxml2.kdom.Node.TEXT, uesr_password);
		header[0].addChild(org.kxml2.kdom.Node.ELEMENT, password);
		//注意：SoapSerializationEnvelope的版本;
		SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.headerOut = header;
		//此时只是做了一个字符串参数的绑定,可以绑定多个
		for (int i = 0; i < params_key.size(); i++) {
			String key = params_key.get(i);
			Object value = params_Value.get(i);
			request.addProperty(key, value);
		}
		envelope.bodyOut = request;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		//为了请求到指定的URL，endPoint为请求的webservice的地址
		HttpTransportSE ht = new HttpTransportSE(endPoint);
		try {
			//使用：soapAction+methodName.才是对应方法的的方法名
			ht.call(nameSpace + methodName, envelope);
		} catch (Exception e) {
			Logger.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
			e.printStackTrace();
		}
		// The list is created before the body check but returned only when a body exists; with no
		// body the method returns null, not an empty list, so callers must handle both.
		List<UserApp> list_user = new ArrayList<UserApp>();
		SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		if (object != null && !"".equals(object)) {
			// Every property of the body is read as one JSON object string; a body with three
			// properties yields three UserApp entries in the same order.
			for (int i = 0; i < object.getPropertyCount(); i++) {
				String result = object.getProperty(i).toString();
				Gson gson = new Gson();
				// Gson throws JsonSyntaxException on malformed text, which is not caught here and
				// aborts the whole call; a literal JSON null adds a null entry.
				UserApp user = gson.fromJson(result, UserApp.class);
				list_user.add(user);
			}
			return list_user;
		}
		return null;
		
	}
	
	/**
	 * 访问用户设备安装情况
	 * @param methodName
	 * @param params_key
	 * @param params_Value
	 * @return
	 */
		public  List<DeviceAllInfo> callWebserviceDevice(String methodName,List<String> params_key, 
				List<Object> params_Value)  {
			// 注意:方法命名空间要和方法所在的类的命名空间一致
			SoapObject request = new SoapObject(nameSpace, methodName);
			// 请求头：systemID 下带用户名和密码
			Element[] header = new Element[1];
			header[0] = new Element();			
			header[0].setName("systemID");
			Element username = new Element();
			username.setName("userID");
			username.addChild(org.kxml2.kdom.Node.TEXT, uesr_name);
			header[0].addChild(org.kxml2.kdom.Node.ELEMENT, username);
			
			Element password = new Element();
			password.setName("password");
			password.addChild(org.kxml2.kdom.Node.TEXT, uesr_password);
			header[0].addChild(org.kxml2.kdom.Node.ELEMENT, password);
			SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER10);
			envelope.headerOut = header;
			//此时只是做了一个字符串参数的绑定,可以绑定多个
			for (int i = 0; i < params_key.size(); i++) {
				String key = params_key.get(i);
				Object value = params_Value.get(i);
				request.addProperty(key, value);
			}
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			//为了请求到指定的URL，endPoint为请求的webservice的地址
			HttpTransportSE ht = new HttpTransportSE(endPoint);
			try {
				//使用：soapAction+methodName.才是对应方法的的方法名
				ht.call(nameSpace + methodName, envelope);
			} catch (Exception e) {
				Logger.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
				e.printStackTrace();
			}
			// Device results follow the same rule as the UserApp query: an empty list means a body
			// with no properties, and null means no usable body.
			List<DeviceAllInfo> list_device = new ArrayList<>();
			SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
			if (object != null && !"".equals(object)) {
				// Each property becomes one DeviceAllInfo parsed from its JSON text, keeping the
				// server's order.
				for (int i = 0; i < object.getPropertyCount(); i++) {
					String result = object.getProperty(i).toString();
					Gson gson = new Gson();
					DeviceAllInfo device = gson.fromJson(result, DeviceAllInfo.class);
					list_device.add(device);
				}
				return list_device;
			}
			// Reached when the call failed, returned a fault or produced no body, so callers
			// cannot tell these cases apart from the result alone.
			return null;
			
	}
}
