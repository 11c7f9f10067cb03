/*
 * Reads an XML stream with Android's pull parser and collects each element whose name matches
 * itemTag into a map. The element's first attribute is stored as "id" and its text as "name". When
 * parid is not empty, an element is kept only if its third attribute equals parid. Parse and read
 * errors are printed, and the entries gathered so far are returned.
 */
package com.ys.common;

import android.util.Xml;

import com.ys.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLHelper {

	/**
	 * 加载xml地址列表
	 * @param inputStream
	 *            xml输入流
	 * @param parentTag
	 *            上级节点名（未使用）
	 * @param itemTag
	 *            要读取的节点名
	 * @param parid
	 *            父id，为空时读取全部
	 * @return 包含id和name的列表
	 */
	public static List<HashMap<String, String>> getList(InputStream inputStream,
			String parentTag, String itemTag, String parid) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		XmlPullParser parser = Xml.newPullParser();// 创建解析器
		try {
			parser.setInput(inputStream, "utf-8");// 以utf-8格式解析
			int eventType = parser.getEventType();// 事件类型
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagname = parser.getName();
					// The tag name is matched ignoring case. parentTag is never read.
					if (tagname.equalsIgnoreCase(itemTag)) {
						// Attributes are read by position: with parid "12", an element whose third
						// attribute is "12" is kept and others are skipped. With an empty parid
						// every matching element is kept.
						if ((!Util.isEmpty(parid)&&parid.equals(parser.getAttributeValue(2)))
								|| Util.isEmpty(parid)) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", parser.getAttributeValue(0));
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the next call to next moves past the element.
							map.put("name", parser.nextText());// 名字
							list.add(map);
						}
					}
					break;
				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				eventType = parser.next();
			}
			// The stream is closed here only when parsing finishes without an exception.
			inputStream.close();
		} catch (XmlPullParserException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return list;
	}
}
