/*
 * Reads and writes the backup file as XML holding only package names. writeXml writes an apps root
 * with one app element per item, containing its package name. parse reads back each app element's
 * text in document order. It returns null when the file is missing and wraps any parse error in a
 * RuntimeException.
 */
package net.melrarix.android.appadviser;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * DOM 으로 Backup 파일 읽기/쓰기
 */

public class DomAppItemParser {
	public static List<String> parse(String filePath) {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations where the parser supports it
		try {
			// If this feature is not supported, entity reference expansion is turned off instead.
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			builderFactory.setExpandEntityReferences(false);
		}
		List<String> itemList = new ArrayList<String>();

		File file = new File(filePath);
		if (file.exists()) {
			try {
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document dom = builder.parse(new File(filePath));
				Element root = dom.getDocumentElement();
				NodeList items = root.getElementsByTagName("app");
				for (int i = 0; i < items.getLength(); i++) {
					Node item = items.item(i);
					// The first child is the text node that writeXml puts inside each app element.
					Node fChild = item.getFirstChild();
					itemList.add(fChild.getNodeValue());
				}
				return itemList;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	
	public static void writeXml(List<AppItem> items, String filePath) throws Exception { 
		// The stream is opened before the try, so a failure to open it is thrown as is, not
		// wrapped.
		FileOutputStream fos = new FileOutputStream(filePath);
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(fos, "UTF-8");
			xmlSerializer.startDocument("UTF-8", true);
			
			xmlSerializer.startTag("", "apps");
			for (int i = 0; i < items.size(); i++) {
				xmlSerializer.startTag("", "app");
				xmlSerializer.text(items.get(i).PackageName);
				xmlSerializer.endTag("", "app");
			}
			xmlSerializer.endTag("", "apps");
			xmlSerializer.endDocument();
		} catch (Exception e) { 
			throw new RuntimeException(e);
		} finally {
			// Closed in finally, so the file is released even when serializing fails.
			fos.close();
		}
	}
}
