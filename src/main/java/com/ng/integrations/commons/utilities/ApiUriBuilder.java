/*
 * Appends URL-encoded query parameters to a base URL.
 */
package com.ng.integrations.commons.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ApiUriBuilder {

	/**
	 * The base URL followed by the params as a URL-encoded query string.
	 */
	public static String apiUriBuilder(String baseUrl, Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder(baseUrl);
		String separator = baseUrl.contains("?") ? "&" : "?";
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Parameters appear in the map's iteration order.
			url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			separator = "&";
		}
		return url.toString();
	}
}
