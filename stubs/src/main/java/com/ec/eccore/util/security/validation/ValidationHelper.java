// Stand-in for the host framework's input validation: SQL literal escaping and HTTP header checks.
package com.ec.eccore.util.security.validation;

import java.util.regex.Pattern;

public class ValidationHelper {

	private static final Pattern CONTENT_TYPE = Pattern.compile("[\\w.+-]+/[\\w.+-]+(\\s*;\\s*[\\w-]+=[\\w.\"-]+)*");

	public static String encodeForSQL(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static String getValidatedContentType(String context, String contentType) throws ValidationException {
		if (contentType == null || !CONTENT_TYPE.matcher(contentType).matches()) {
			throw new ValidationException(context + ": invalid content type [" + contentType + "]");
		}
		return contentType;
	}

	public static String getValidatedHttpHeaderValue(String context, String value) throws ValidationException {
		if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
			throw new ValidationException(context + ": invalid header value [" + value + "]");
		}
		return value;
	}
}
