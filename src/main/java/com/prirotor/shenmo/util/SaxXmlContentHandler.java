/*
 * A SAX handler that copies the text of known configuration tags into the static setters of
 * Configs. startElement records the tag's local name and clears the buffer, characters appends the
 * text and calls the matching setter, and endElement clears the tag. Tags are matched by
 * localName, which SAX fills only when the parser is namespace-aware.
 */
package com.prirotor.shenmo.util;

import com.prirotor.shenmo.update.Configs;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tag names not listed in characters are read but stored nowhere.
 */
public class SaxXmlContentHandler extends DefaultHandler {
	/** 临时的 */
	private String tagName;
	/** The tag's text read so far. */
	private StringBuilder text = new StringBuilder();
	 public void startDocument() throws SAXException { 
	}
	
	/**
	 * SAX may deliver one element's text in several chunks. They are joined, and each call passes
	 * the text so far to the setter, so the last call stores the whole text.
	 */
	public void characters(char[] ch, int start, int length)throws SAXException {
		if(tagName != null){  
            
            // The buffer keeps any surrounding whitespace. Only the numeric tags are trimmed, so
            // string values are stored exactly as read.
            String data=text.append(ch,start,length).toString();
            LogUtil.LogDebug("-----------------------------tagName="+tagName);
            LogUtil.LogDebug("-----------------------------data="+data);
            if(tagName.equals("channelid")){
            	
            	Configs.setChannelid(data);
            }
            if(tagName.equals("channelid_sub")){
            	Configs.setChannelid_sub(data);
            }
            if(tagName.equals("gameid")){
            	Configs.setGameid(data);
            }
            if(tagName.equals("cpid")){
            	Configs.setCpid(data);
            }
            // Numbers are trimmed before parsing, so surrounding whitespace is allowed.
            if(tagName.equals("sdkid")){
            	// Non-numeric text makes Integer.parseInt throw NumberFormatException out of the
            	// handler. The same holds for releaseversion, istonetapn and checkcmapn.
            	Configs.setSdkid(Integer.parseInt(data.trim()));
            }   
            
            if(tagName.equals("releaseversion")){
            	Configs.setReleaseVersion(Integer.parseInt(data.trim()));
            }  
            if(tagName.equals("ucloginurl")){
            	Configs.UCExtraConfig.setLoginUrl(data);
            }  
            if(tagName.equals("loginmode")){
            	Configs.UCExtraConfig.setLoginMode(data);
            } 
            if(tagName.equals("istonetapn")){
            	Configs.setIsToNetAPN(Integer.parseInt(data.trim()));
            }
            if(tagName.equals("sdkcpid")){
            	Configs.setSdkCPid(data);
            }
            
            if(tagName.equals("sdkgameid")){
            	Configs.setSdkGameid(data);
            }   
            
            
            if(tagName.equals("updateurl")){
            	Configs.setUpdateURL(data);
            }   
            if(tagName.equals("updateurl2")){
            	Configs.setUpdateURL2(data);
            } 
            if(tagName.equals("logurl")){
            	Configs.setLogURL(data);
            } 
            
            if(tagName.equals("checkcmapn")){
            	Configs.setCheckcmapn(Integer.parseInt(data.trim()));
            } 
            
            if(tagName.equals("luntanurl")){
            	// Each "%00" becomes "&", so "a%00b" is stored as "a&b". The replace works on this
            	// call's copy, not on the buffer.
            	data = data.replace("%00", "&");
            	Configs.setLuntanURL(data);
            } 
            
            if(tagName.equals("accountchannel")){	            	
            	Configs.setAccountchannel(data);
            } 
            
            if(tagName.equals("pushurl")){	            	
            	Configs.setPushurl(data);
            } 
            
            if(tagName.equals("noticeurl")){	            	
            	Configs.setNoticeurl(data);
            } 
            if(tagName.equals("deliverurl")){	            	
            	Configs.setDeliverUrl(data);
            } 
            
        }  
	}
	
	public void startElement(String uri, String localName, String name,Attributes attributes) throws SAXException {
		 this.tagName=localName;               
		 // Clearing the buffer here keeps text from an earlier element out of this element's
		 // value.
		 text.setLength(0);
       }
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// The closing "config" tag only writes a log line and stores nothing.
		if(localName.equals("config"))
        {
           LogUtil.LogDebug("解析结尾。");
        }
        // Text after a closing tag, including a parent's text that follows a child, then has no
        // tag and is dropped.
        tagName=null;
	}

	
}  
//DefaultHandler类作用是过滤读取的xml文档事件
