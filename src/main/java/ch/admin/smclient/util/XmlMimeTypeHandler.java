package ch.admin.smclient.util;

import eu.medsea.mimeutil.TextMimeType;
import eu.medsea.mimeutil.handler.TextMimeHandler;

/**
 * types text content that is XML as text/xml, the type of the .xml, .xsd and .xsl extensions
 */
public class XmlMimeTypeHandler implements TextMimeHandler {

	public boolean handle(TextMimeType mimeType, String content) {
		if (content.trim().startsWith("<")) {
			mimeType.setSubType("xml");
			return true;
		}
		return false;
	}
}
