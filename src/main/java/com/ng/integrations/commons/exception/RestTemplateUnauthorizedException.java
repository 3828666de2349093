package com.ng.integrations.commons.exception;

import org.springframework.http.HttpStatus;

/**
 * A remote call refused with 401. Kept apart from RestTemplateRemoteException so that callers can
 * refresh the token and retry.
 */
public class RestTemplateUnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final HttpStatus statusCode;

	public RestTemplateUnauthorizedException(HttpStatus statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpStatus getStatusCode() {
		return statusCode;
	}
}
