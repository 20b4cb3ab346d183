package com.prirotor.shenmo.util;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**XML解析*/

public class AndroidSaxXml {
	/**
	 * Parses the stream with SaxXmlContentHandler, which stores each recognised value in Configs.
	 * The stream is closed here once parsing returns or fails, so the caller must not reuse it.
	 * Parse errors propagate to the caller.
	 */
	public static void readXML(InputStream inputStream) throws Exception, SAXException {  
        /* 得到SAXParser实例 */  
        SAXParserFactory saxParseFac = SAXParserFactory.newInstance();  
        /* 打开命名空间支持，SaxXmlContentHandler按localName匹配标签 */  
        saxParseFac.setNamespaceAware(true);  
        SAXParser saxParser = saxParseFac.newSAXParser();  
        /* 禁止解析外部实体，解析器不支持时忽略 */  
        try {
            saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
        }
        SaxXmlContentHandler handler=new SaxXmlContentHandler();
        /* 解析文件 */  
        try {
            saxParser.parse(inputStream, handler);  
        } finally {
            /* 关闭输入流 */  
            inputStream.close();  
        }
    }
}
