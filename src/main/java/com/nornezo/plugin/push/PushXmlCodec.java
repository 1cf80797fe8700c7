package com.nornezo.plugin.push;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.nornezo.plugin.push.b.PushConsultResponse;
import com.nornezo.plugin.push.b.PushMessageRequest;
import com.nornezo.plugin.push.b.PushMessageResponse;

/**
 * XML encoding of push requests and decoding of push responses.
 */
public final class PushXmlCodec {

	/**
	 * Parses a response; returns what was read so far when parsing fails.
	 */
	public static Object parseResponse(InputStream is) {
		
		Object            response = null;
		XmlPullParserFactory factory  = null;
		XmlPullParser     parser   = null;
		
		try {
			factory = XmlPullParserFactory.newInstance();
			parser  = factory.newPullParser();
			parser.setInput(is, "utf-8");
			int eventType = parser.getEventType();

			while( eventType != XmlPullParser.END_DOCUMENT  ){
				String elementName = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					elementName = parser.getName();
					if(elementName != null && "root".equals(elementName)){
						response = new PushMessageResponse();
					}
					break;
				case XmlPullParser.START_TAG:
					elementName = parser.getName();
					if(elementName != null){
						if("root".equals(elementName)){
							response = new PushMessageResponse();
						}
						if("image_list".equals(elementName)){
							((PushMessageResponse)response).setImageList(new ArrayList<String>());
						}
						if("status".equals(elementName)){
							try {
								String val = parser.nextText();
								if(val != null && val.length()>0){
									((PushMessageResponse)response).setStatus(Integer.parseInt(val));
								}
							} catch (NullPointerException ex) {
								ex.printStackTrace();
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if("type".equals(elementName)){
							try {
								String val = parser.nextText();
								if(val != null && val.length()>0){
									((PushMessageResponse)response).setType(Integer.parseInt(val));
								}
							} catch (NullPointerException ex) {
								ex.printStackTrace();
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if("title".equals(elementName)){
							String val = parser.nextText();
							if(val != null && val.length()>0){
								((PushMessageResponse)response).setTitle(val);
							}
						}
						if("url".equals(elementName)){
							String val = parser.nextText();
							if(val != null && val.length()>0){
								((PushMessageResponse)response).setUrl(val);
							}
						}
						if("id".equals(elementName)){
							String val = parser.nextText();
							if(val != null && val.length()>0){
								((PushMessageResponse)response).setId(val);
							}
						}
						if("message".equals(elementName)){
							String val = parser.nextText();
							if(val != null && val.length()>0){
								((PushMessageResponse)response).setMessage(val);
							}
						}
						if("image".equals(elementName)){
							String val = parser.nextText();
							if(val != null && val.length()>0){
								((PushMessageResponse)response).getImageList().add(val);
							}
						}
						if("describe".equals(elementName)){
							String val = parser.nextText();
							if(val != null && val.length()>0){
								PushConsultResponse.setDescribe(val);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Builds the request XML; returns null on failure.
	 */
	public static String buildRequest(PushMessageRequest cmd) {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter  writer     = new StringWriter();
		
		try {
			   serializer.setOutput(writer);
			   serializer.startDocument("UTF-8", true);
			   serializer.startTag("", "root");
			   
				serializer.startTag("", "mobile");
				serializer.text(cmd.getMobile());
				serializer.endTag("", "mobile");
				
				serializer.startTag("", "imei");
				serializer.text(cmd.getImei());
				serializer.endTag("", "imei");
				
				serializer.startTag("", "imsi");
				serializer.text(cmd.getImsi());
				serializer.endTag("", "imsi");
				
				serializer.startTag("", "sname");
				serializer.text(cmd.getSname());
				serializer.endTag("", "sname");
				
				serializer.startTag("", "cname");
				serializer.text(cmd.getCname());
				serializer.endTag("", "cname");
				
				serializer.startTag("", "model");
				serializer.text(cmd.getModel());
				serializer.endTag("", "model");
				
				serializer.startTag("", "channel_spread");
				serializer.text(cmd.getChannelSpread());
				serializer.endTag("", "channel_spread");
				
				serializer.startTag("", "channel_gateway");
				serializer.text(cmd.getChannelGateway());
				serializer.endTag("", "channel_gateway");
				
				serializer.startTag("", "service");
				serializer.text(cmd.getService());
				serializer.endTag("", "service");
				
				serializer.startTag("", "carrier");
				serializer.text(cmd.getCarrier());
				serializer.endTag("", "carrier");
				
				serializer.startTag("", "os");
				serializer.text(cmd.getOs());
				serializer.endTag("", "os");
				
				serializer.startTag("", "client_version");
				serializer.text(cmd.getClientVersion());
				serializer.endTag("", "client_version");
				
				serializer.startTag("", "longitude");
				serializer.text(cmd.getLongitude());
				serializer.endTag("", "longitude");
				
				serializer.startTag("", "latitude");
				serializer.text(cmd.getLatitude());
				serializer.endTag("", "latitude");
			   
			   serializer.endTag("", "root");
			   serializer.endDocument();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return writer.toString();
	}
}
