package com.ng.integrations.commons.dto;

import lombok.Data;

/**
 * Outcome of one call: the body, its status code, the reference id recorded on the event and,
 * where one was called, the remote URL.
 */
@Data
public class ResponseDetails {
	private Object body;
	private int responseCode;
	private String refId;
	private String url;
}
