/*
 * Copies a call's outcome onto its event. On success the event is marked "pending" with the code
 * and reference id. On failure it is marked "failed" with the message and, when the exception type
 * carries one, the status code.
 */
package com.ng.integrations.commons.utilities;

import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.exception.RestTemplateUnauthorizedException;
import com.ng.integrations.event.model.Events;

import org.springframework.http.HttpStatus;

public class CommonUtility {

	public static void setResponseEvent(Events event, ResponseDetails rd, String callType) {
		event.setResponseCode(rd.getResponseCode());
		// This overwrites any earlier reference id, with null if the ResponseDetails has none.
		event.setReferenceId(rd.getRefId());
		event.setCallType(callType);
		event.setTransactionStatus("pending");
	}

	public static void setErrorResponseEvent(Events event, Exception e, String callType) {
		event.setErrorMessage(e.getMessage());
		HttpStatus status = getStatusCode(e);
		// For any other exception type the event keeps the response code it already had.
		if (status != null) {
			event.setResponseCode(status.value());
		}
		event.setCallType(callType);
		event.setTransactionStatus("failed");
	}

	/**
	 * The status that a RestTemplateRemoteException or RestTemplateUnauthorizedException carries;
	 * null for any other exception.
	 */
	public static HttpStatus getStatusCode(Exception e) {
		if (e instanceof RestTemplateRemoteException) {
			return ((RestTemplateRemoteException) e).getStatusCode();
		} else if (e instanceof RestTemplateUnauthorizedException) {
			return ((RestTemplateUnauthorizedException) e).getStatusCode();
		}
		return null;
	}
}
