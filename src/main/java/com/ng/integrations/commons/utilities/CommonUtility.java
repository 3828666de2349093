package com.ng.integrations.commons.utilities;

import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.exception.RestTemplateUnauthorizedException;
import com.ng.integrations.event.model.Events;

public class CommonUtility {

	public static void setResponseEvent(Events event, ResponseDetails rd, String callType) {
		event.setResponseCode(rd.getResponseCode());
		event.setReferenceId(rd.getRefId());
		event.setCallType(callType);
		event.setTransactionStatus("pending");
	}

	public static void setErrorResponseEvent(Events event, Exception e, String callType) {
		event.setErrorMessage(e.getMessage());
		if (e instanceof RestTemplateRemoteException) {
			event.setResponseCode(((RestTemplateRemoteException) e).getStatusCode().value());
		} else if (e instanceof RestTemplateUnauthorizedException) {
			event.setResponseCode(((RestTemplateUnauthorizedException) e).getStatusCode().value());
		}
		event.setCallType(callType);
		event.setTransactionStatus("failed");
	}
}
