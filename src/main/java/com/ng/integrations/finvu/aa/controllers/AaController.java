/*
 * Exposes the account-aggregator REST endpoints and passes each request to AaServiceImpl. Every
 * handler flattens the incoming headers into a string map with HeaderTransformer, calls the
 * matching service method and answers with the HTTP status that the service puts in
 * ResponseDetails. On a 200, the body's string form is parsed as JSON into a generic object, so it
 * is serialized as nested JSON rather than as a quoted string. Remote and unauthorized failures
 * thrown by the service become error responses through the exception handler at the end.
 */
package com.ng.integrations.finvu.aa.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.exception.RestTemplateUnauthorizedException;
import com.ng.integrations.commons.utilities.CommonUtility;
import com.ng.integrations.commons.utilities.HeaderTransformer;
import com.ng.integrations.finvu.aa.dto.ConsentNotificationDTO;
import com.ng.integrations.finvu.aa.dto.ConsentRequestEncryptBody;
import com.ng.integrations.finvu.aa.dto.DataCallbackDTO;
import com.ng.integrations.finvu.aa.dto.FIDataRequestBody;
import com.ng.integrations.finvu.aa.dto.UserLoginDto;
import com.ng.integrations.finvu.aa.service.AaServiceImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;

@RestController
public class AaController {
	
	private static final Logger log = LoggerFactory.getLogger(AaController.class);
	
	/**
	 * One service instance serves every endpoint here. The controller holds no request state of
	 * its own.
	 */
	@Autowired
	private AaServiceImpl aaService;
	
	
	@PostMapping(value = "/ConnectHub/FIU/API/V1/User/Login", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> userLogin(@Valid @RequestBody UserLoginDto body,
			@RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :userLogin");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.userLogin(headerMap);
		// Only a 200 is reshaped, and the body's toString() must then be JSON text. Otherwise
		// readValue throws a Jackson exception, which is an IOException and leaves the method. A
		// null body on 200 throws NullPointerException at toString(). Other codes keep the body
		// exactly as the service set it.
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :userLogin");
		// HttpStatus.valueOf throws IllegalArgumentException for a code with no HttpStatus
		// constant, so the service must report a standard status.
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	@PostMapping(value = "/ConnectHub/FIU/API/V1/SubmitSecuredConsentRequest", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> consentRequestEncrypt(@Valid @RequestBody ConsentRequestEncryptBody body,
			@RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :consentRequestEncrypt");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		// Every service call except userLogin gets a trailing 0, passed unchanged from here.
		ResponseDetails response = aaService.consentRequestEncrypt(body,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :consentRequestEncrypt");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	/**
	 * Both path segments go to the service as raw strings, with no checks in the controller.
	 */
	@GetMapping(value = "/ConnectHub/FIU/API/V1/ConsentStatus/{consentHandleId}/{custId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> consentStatus(@PathVariable String consentHandleId,
			@PathVariable String custId, @RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :consentStatus");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.consentStatus(consentHandleId, custId,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :consentStatus");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	@PostMapping(value = "/ConnectHub/FIU/API/V1/FIRequest", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> fiDataRequest(@Valid @RequestBody FIDataRequestBody body,
			@RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :fiDataRequest");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.fiDataRequest(body,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :fiDataRequest");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	@GetMapping(value = "/ConnectHub/FIU/API/V1/FIStatus/{consentId}/{sessionId}/{consentHandle}/{custId}",  produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> fiStatus(@PathVariable String consentHandle,
			@PathVariable String custId, @PathVariable String consentId,
			@PathVariable String sessionId, @RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :fiStatus");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.fiStatus(consentId, sessionId, consentHandle, custId,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :fiStatus");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	/**
	 * Path segments arrive in the order custId, consentId, sessionId, which is the order the
	 * service call takes them.
	 */
	@GetMapping(value = "/ConnectHub/FIU/API/V1/FIFetch/{custId}/{consentId}/{sessionId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> fiFetch(@PathVariable String custId,
			@PathVariable String consentId, @PathVariable String sessionId, @RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :fiFetch");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.fiFetch(custId, consentId, sessionId,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :fiFetch");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}
	
	@PostMapping(value = "/Consent/Notification", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> fiConsentNotificationCallback(@RequestBody ConsentNotificationDTO body,
			@RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :fiConsentNotificationCallback");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.fiConsentNotificationCallback(body,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :fiConsentNotificationCallback");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	/**
	 * Same flow as the consent callback, with a DataCallbackDTO body sent to the data-notification
	 * service method.
	 */
	@PostMapping(value = "/FI/Notification", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<ResponseDetails> fiDataNotificationCallback(@RequestBody DataCallbackDTO body,
			@RequestHeader HttpHeaders httpHeaders, HttpServletRequest request) throws IOException, RestClientException, NoSuchAlgorithmException, URISyntaxException {
		log.debug("Entering AaController :fiDataNotificationCallback");
		Map<String, String> headerMap = HeaderTransformer.transform(httpHeaders);
		ResponseDetails response = aaService.fiDataNotificationCallback(body,headerMap,0);
		if (response.getResponseCode() == 200) {
			response.setBody(new ObjectMapper().readValue(response.getBody().toString(), Object.class));
		}
		log.debug("Exiting AaController :fiDataNotificationCallback");
		return new ResponseEntity<ResponseDetails>(response, HttpStatus.valueOf(response.getResponseCode()));
	}

	/**
	 * A failed call answers with the status code its exception carries and its message.
	 */
	@ExceptionHandler({ RestTemplateRemoteException.class, RestTemplateUnauthorizedException.class })
	public ResponseEntity<ResponseDetails> handleFailedCall(RuntimeException e) {
		// The status comes from CommonUtility.getStatusCode for the caught exception, so the code
		// carried by the exception decides the reply.
		HttpStatus status = CommonUtility.getStatusCode(e);
		log.debug("AaController failed call: " + status + " " + e.getMessage());
		ResponseDetails response = new ResponseDetails();
		// The body is the plain message string and is not parsed as JSON the way a successful body
		// is. The reply still uses ResponseDetails, so errors have the same shape as successes.
		response.setBody(e.getMessage());
		response.setResponseCode(status.value());
		return new ResponseEntity<ResponseDetails>(response, status);
	}
	
}
