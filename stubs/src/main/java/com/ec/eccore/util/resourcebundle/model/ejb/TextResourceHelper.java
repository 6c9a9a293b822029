// Stand-in for the host framework's text helper: strips line breaks from header values.
package com.ec.eccore.util.resourcebundle.model.ejb;

public class TextResourceHelper {

	public static String removeCRLF(String text) {
		return text == null ? null : text.replace("\r", "").replace("\n", "");
	}
}
