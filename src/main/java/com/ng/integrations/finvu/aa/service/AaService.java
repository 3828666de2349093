/*
 * Declares the account aggregator operations: login, encrypted consent request, FI data request,
 * consent and FI status checks, FI fetch, two notification callbacks and an internal data request
 * variant. The status and fetch calls are keyed by plain string identifiers such as consent
 * handle, consent id, session id and customer id, while the request and callback calls take DTO
 * bodies. Unlike the others, userLogin takes only the header map and no retry count. All of them
 * declare the same checked crypto, URI and IO exceptions plus RestClientException.
 */
package com.ng.integrations.finvu.aa.service;

import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.finvu.aa.dto.ConsentNotificationDTO;
import com.ng.integrations.finvu.aa.dto.ConsentRequestEncryptBody;
import com.ng.integrations.finvu.aa.dto.DataCallbackDTO;
import com.ng.integrations.finvu.aa.dto.FIDataRequestBody;
import com.ng.integrations.finvu.aa.dto.FIDataRequestBodyInternal;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

/**
 * Account aggregator operations. Each returns a ResponseDetails and takes the caller's header map
 * and a trailing count of the token-refresh retries already made.
 */
@Service
public interface AaService {

	//	1. User login

	ResponseDetails userLogin(Map<String, String> headerMap) throws NoSuchAlgorithmException, RestClientException,
    URISyntaxException, IOException;

	//2.Consent Request(Encrypt)	
	ResponseDetails consentRequestEncrypt(ConsentRequestEncryptBody consentRequestEncryptBody, Map<String, String> headerMap,
			int count) throws NoSuchAlgorithmException, RestClientException,
	URISyntaxException, IOException;
	
	//3. FI Data Request
	
	ResponseDetails fiDataRequest(FIDataRequestBody fiDataRequestBody, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException,
			RestClientException, URISyntaxException, IOException;
	
	//4. Consent Status

	ResponseDetails consentStatus(String consentHandleId, String custId, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException,
			RestClientException, URISyntaxException, IOException;
	
	//5. FI Status
	
	ResponseDetails fiStatus(String consentId, String sessionId, String consentHandle, String custId,
			Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	//6. FI Fetch

	ResponseDetails fiFetch(String custId, String consentId, String sessionId,
			Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	/**
	 * Takes a ConsentNotificationDTO body with the same header map and retry count as the other
	 * operations.
	 */
	ResponseDetails fiConsentNotificationCallback(ConsentNotificationDTO fiConsentNotificationBody, Map<String, String> headerMap,
			int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	/**
	 * Counterpart of the consent callback, taking a DataCallbackDTO body.
	 */
	ResponseDetails fiDataNotificationCallback(DataCallbackDTO fiDataNotificationBody, Map<String, String> headerMap,
			int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

	/**
	 * Variant of fiDataRequest that takes a FIDataRequestBodyInternal in place of a
	 * FIDataRequestBody.
	 */
	ResponseDetails fiDataRequestInternal(FIDataRequestBodyInternal fiDataRequestBody, Map<String, String> headerMap,
			int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException;

}
