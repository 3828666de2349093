package com.ng.integrations.commons.utilities;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class HeaderTransformer {

	/**
	 * Each header's name mapped to its first value; names are looked up without regard to case.
	 */
	public static Map<String, String> transform(HttpHeaders httpHeaders) {
		Map<String, String> headerMap = new LinkedCaseInsensitiveMap<>();
		httpHeaders.forEach((name, values) -> headerMap.put(name, values.isEmpty() ? null : values.get(0)));
		return headerMap;
	}
}
