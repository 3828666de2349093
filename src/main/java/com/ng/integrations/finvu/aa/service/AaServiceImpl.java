/*
 * Runs each remote operation behind the same event bookkeeping: an Events record is built from the
 * workitemid and tenantId headers and saved, the client or utility is called, then the record is
 * stamped with the response or the error and saved again, and the request and response are passed
 * to the request/response log under a flag read from the properties map. Failures are rethrown as
 * RestTemplateRemoteException, keeping the remote status when there is one and using BAD_REQUEST
 * otherwise. Methods taking a count handle an unauthorized error by calling setToken, which logs
 * in again and stores the new token, and then calling themselves with count plus one, so a caller
 * passing 0 gets at most one retry. The consent notification callback can start a nested internal
 * data request before it forwards the notification.
 */
package com.ng.integrations.finvu.aa.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.exception.RestTemplateUnauthorizedException;
import com.ng.integrations.commons.utilities.CommonUtility;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.model.FintechConfig;
import com.ng.integrations.event.repo.EventRepository;
import com.ng.integrations.event.repo.FintechConfigurationRepository;
import com.ng.integrations.event.utility.EventEntityPopulator;
import com.ng.integrations.event.utility.ReqResLogUtility;
import com.ng.integrations.finvu.aa.client.AaClient;
import com.ng.integrations.finvu.aa.dto.ConsentNotificationDTO;
import com.ng.integrations.finvu.aa.dto.ConsentRequestEncryptBody;
import com.ng.integrations.finvu.aa.dto.ConsentRequestEncryptDto;
import com.ng.integrations.finvu.aa.dto.DataCallbackDTO;
import com.ng.integrations.finvu.aa.dto.FIDataRequestBody;
import com.ng.integrations.finvu.aa.dto.FIDataRequestBodyInternal;
import com.ng.integrations.finvu.aa.dto.FIDataRequestDto;
import com.ng.integrations.finvu.aa.dto.FIDataRequestDtoInternal;
import com.ng.integrations.finvu.aa.dto.UserLoginDto;
import com.ng.integrations.finvu.aa.response.dto.UserLoginResponseDto;
import com.ng.integrations.finvu.aa.utilities.FinvuUtiliy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service
public class AaServiceImpl implements AaService {

	private static final Logger log = LoggerFactory.getLogger(AaServiceImpl.class);

	/**
	 * Performs every remote call except login; its exceptions decide which catch branch runs in
	 * each method.
	 */
	@Autowired
	private AaClient aaClient;

	/**
	 * Each public method saves its event record twice: once before the call so the record exists
	 * even if the call throws, and once after the outcome is stamped on it.
	 */
	@Autowired
	private EventRepository events_dao;

	/**
	 * Receives the serialized request (or null) and either the serialized response or the
	 * exception message, together with the log flag.
	 */
	@Autowired
	private ReqResLogUtility reqResLog;
	
	/**
	 * The qualifier picks the properties bean whose map supplies the request/response log flag on
	 * every call.
	 */
	@Qualifier("FintechAAConfigurationProperties")
	@Autowired
	private FintechConfigurationProperties properties;

	/**
	 * Holds the access-token configuration record that setToken overwrites after a fresh login.
	 */
	@Autowired
	private FintechConfigurationRepository configRepository;
	
	/**
	 * Supplies the login call and the login header attached to the consent and data request
	 * payloads.
	 */
	@Autowired
	private FinvuUtiliy finvuUtiliy;
	
	@Override
	public ResponseDetails userLogin(Map<String, String> headerMap) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : userLogin");
		// Built before the try block so that the catch block can stamp the failure on the same
		// record.
		Events event_obj = EventEntityPopulator.createEntityRecord("UserLogin", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		// The instance returned by save is the one updated and saved again on both the success and
		// the error path.
		Events response_events = events_dao.save(event_obj);
		try {
			// Login goes through the utility rather than the client, and its result is returned
			// unchanged.
			rd = finvuUtiliy.userLogin();
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			// There is no request body for a login, so null is logged in its place. The flag is
			// read from the properties map on every call.
			reqResLog.saveReqRes(response_events, null,  new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : userLogin");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null,  e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			// No unauthorized branch and no count here: any exception that is not a
			// RestTemplateRemoteException leaves as BAD_REQUEST with the original message.
			if (e instanceof RestTemplateRemoteException)
			{
				log.debug("error:  "+e.getMessage());
				// A new exception is thrown with the same status and message, so the caller sees
				// the remote status code.
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());

			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}

	@Override
	public ResponseDetails consentRequestEncrypt(ConsentRequestEncryptBody body, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : consentRequestEncrypt");
		Events event_obj = EventEntityPopulator.createEntityRecord("ConsentRequestEncrypt", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		Events response_events = events_dao.save(event_obj);
		try {
			ConsentRequestEncryptDto requestDto = new ConsentRequestEncryptDto();
			requestDto.setBody(body);
			// The header comes from the utility on each attempt, so a retry after setToken builds
			// the request again with a fresh call.
			requestDto.setHeader(finvuUtiliy.getLoginHeader());
			// Logs the full request, including the header, at debug level.
			log.debug("requestBody: "+new ObjectMapper().writeValueAsString(requestDto));
			rd = aaClient.consentRequestEncrypt(requestDto, headerMap);
			// Unlike the other methods, success is recorded with the "async" mode and the
			// transaction status is not set to completed here.
			CommonUtility.setResponseEvent(response_events, rd, "async");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, new ObjectMapper().writeValueAsString(body),  new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : consentRequestEncrypt");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			// The request body is serialized again for the error log; if that serialization
			// throws, the exception escapes in place of the mapped one.
			reqResLog.saveReqRes(response_events, new ObjectMapper().writeValueAsString(body), e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException){
				// count is 0 on the first pass and 1 on the retry, so a second unauthorized error
				// falls through to the UNAUTHORIZED rethrow.
				if(count<1) {
						try {
							// Logs in again and stores the new token; setToken's own IOException
							// or remote exception propagates straight out of this catch block.
							setToken(null, headerMap);
							count++;
							// Re-enters the whole method, so the retry creates and saves a second
							// event record of its own.
							return consentRequestEncrypt(body, headerMap, count);
						} catch (JsonProcessingException e1) {
							e1.printStackTrace();
							// A JsonProcessingException from parsing the login response is
							// reported as UNAUTHORIZED with the original error's message.
							throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
						} 			
					}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
				
			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}
	
	@Override
	public ResponseDetails consentStatus(String consentHandleId, String custId, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : consentStatus");
		Events event_obj = EventEntityPopulator.createEntityRecord("ConsentStatus", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		Events response_events = events_dao.save(event_obj);
		try {		
			rd = aaClient.consentStatus(consentHandleId, custId, headerMap);
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null,  new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : consentStatus");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "async");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException) {
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						return consentStatus(consentHandleId, custId, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}
	
	@Override
	public ResponseDetails fiDataRequest(FIDataRequestBody body, Map<String, String> headerMap, int count)
			throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : fiDataRequest");
		Events event_obj = EventEntityPopulator.createEntityRecord("FiDataRequest", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		FIDataRequestDto requestDto = new FIDataRequestDto();
		Events response_events = events_dao.save(event_obj);
		try {
			requestDto.setHeader(finvuUtiliy.getLoginHeader());
			requestDto.setBody(body);
			rd = aaClient.fiDataRequest(requestDto, headerMap);
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, new ObjectMapper().writeValueAsString(body), new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : fiDataRequest");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			// Failure is recorded with the "async" mode, while success above is recorded as
			// "sync".
			CommonUtility.setErrorResponseEvent(response_events, e, "async");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, new ObjectMapper().writeValueAsString(body), e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException) {
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						return fiDataRequest(body, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
				
			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}

	@Override
	public ResponseDetails fiDataRequestInternal(FIDataRequestBodyInternal body, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : fiDataRequest");
		Events event_obj = EventEntityPopulator.createEntityRecord("FiDataRequest", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		FIDataRequestDtoInternal requestDto = new FIDataRequestDtoInternal();
		Events response_events = events_dao.save(event_obj);
		try {
			requestDto.setHeader(finvuUtiliy.getLoginHeader());
			requestDto.setBody(body);
			rd = aaClient.fiDataRequestInternal(requestDto, headerMap);
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, new ObjectMapper().writeValueAsString(body), new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : fiDataRequest");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, new ObjectMapper().writeValueAsString(body), e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException) {
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						return fiDataRequestInternal(body, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
				
			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}
	
	@Override
	public ResponseDetails fiStatus(String consentId, String sessionId, String consentHandle, String custId,
			Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : fiStatus");
		Events event_obj = EventEntityPopulator.createEntityRecord("FiStatus", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		Events response_events = events_dao.save(event_obj);
		try {
			rd = aaClient.fiStatus(consentId, sessionId, consentHandle, custId, headerMap);
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : fiStatus");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException) {
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						return fiStatus(consentId, sessionId, consentHandle, custId, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
				
			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
	}

	@Override
	public ResponseDetails fiFetch(String custId, String consentId, String sessionId, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : fiFetch");
		Events event_obj = EventEntityPopulator.createEntityRecord("FiFetch", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		Events response_events = events_dao.save(event_obj);
		try {
			rd = aaClient.fiFetch(custId, consentId, sessionId, headerMap);
			log.debug("fifetch response: "+rd.getBody());
			// Example: consentId "c1" and custId "u1" give the reference id "c1#c1#u1".
			rd.setRefId(consentId+"#"+consentId+"#"+custId);
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : fiFetch");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException){
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						return fiFetch(custId, consentId, sessionId, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
		}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}
	
	@Override
	public ResponseDetails fiConsentNotificationCallback(ConsentNotificationDTO body, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : fiConsentNotificationCallback");
		Events event_obj = EventEntityPopulator.createEntityRecord("FIConsentCallBack", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		// Runs before the try block and before the event is saved, so a serialization failure here
		// escapes with no event record and no mapping.
		log.debug("request body from Finvu: "+new ObjectMapper().writeValueAsString(body));
		Events response_events = events_dao.save(event_obj);
		try {

			// Only the exact, case-sensitive status ACTIVE triggers the data request; a null
			// status throws inside the try and ends in the BAD_REQUEST branch.
			if(body.getStatus().equals("ACTIVE")) {
				log.debug("inside accepted block");
			 	// Picks the latest saved event matched by the consent handle. When none is found,
			 	// the data request is skipped and the notification is forwarded without it.
			 	Events completedTransactions = events_dao.findLatestByNameLike(body.getConsentHandle());
				log.debug("completedTransactions: " + completedTransactions);
				if (completedTransactions != null) {
					
					// Extract the appropriate part of the referenceId
					String[] fetchDataParams = completedTransactions.getReferenceId().split("#");
					// The matched referenceId must hold at least two '#'-separated parts, handle
					// first and customer id second. For example, "h1#u1#x" gives handle h1 and
					// customer u1. A single part throws ArrayIndexOutOfBoundsException, which is
					// mapped to BAD_REQUEST.
					String consentHandleId = fetchDataParams[0];
					String customerId = fetchDataParams[1];
					
					FIDataRequestBodyInternal requestBody = new FIDataRequestBodyInternal();
					requestBody.setConsentHandleId(consentHandleId);
					// The consent id comes from the notification itself, not from the stored
					// reference id.
					requestBody.setConsentId(body.getConsentId());
					requestBody.setCustId(customerId);
					// The window ends one day before now in UTC. It starts 18 months before that
					// end plus one day, and both ends keep the current time of day.
					ZonedDateTime rangeTo = ZonedDateTime.now(ZoneOffset.UTC).minusDays(1);
					ZonedDateTime rangeFrom = rangeTo.minusMonths(18).plusDays(1);
					// With a UTC offset, the X pattern letter prints "Z", so both ends are
					// rendered as millisecond-precision UTC timestamps.
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
					String formattedRangeTo = formatter.format(rangeTo);
					String formattedRangeFrom = formatter.format(rangeFrom);
									
					requestBody.setDateTimeRangeFrom(formattedRangeFrom);
					requestBody.setDateTimeRangeTo(formattedRangeTo);
					// Passing 0 gives the nested call its own single retry, separate from this
					// method's count. Any error it rethrows lands in this method's catch block.
					ResponseDetails fiDataRequestResponse = fiDataRequestInternal(requestBody, headerMap, 0);
					// The body's string form is parsed by Jackson into a generic tree of maps and
					// lists, so it is attached as structured JSON rather than as one quoted
					// string.
					fiDataRequestResponse.setBody(new ObjectMapper().readValue(fiDataRequestResponse.getBody().toString(), Object.class));
					log.debug("response from fiDataRequestResponse: "+fiDataRequestResponse);
					// Only a 200 result is attached to the notification; any other code is dropped
					// and the notification is forwarded without it.
					if(fiDataRequestResponse.getResponseCode() == 200) {
						body.setFiDataFetchResponse(fiDataRequestResponse);
					}
				}
			}		
			// Reached on every path that did not throw, with or without the attached data
			// response.
			rd = aaClient.fiConsentNotificationCallback(body, headerMap);
			// Example: handle "h1" and consent "c9" give the reference id "h1#c9".
			rd.setRefId(body.getConsentHandle()+"#"+body.getConsentId());
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : fiConsentNotificationCallback");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException){
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						// The retry repeats the event lookup and the nested data request before
						// forwarding again.
						return fiConsentNotificationCallback(body, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
				
		}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}

	@Override
	public ResponseDetails fiDataNotificationCallback(DataCallbackDTO body, Map<String, String> headerMap, int count) throws NoSuchAlgorithmException, RestClientException, URISyntaxException, IOException {
		log.debug("Entering AaServiceImpl : fiDataNotificationCallback");
		Events event_obj = EventEntityPopulator.createEntityRecord("FIDataCallBack", null, headerMap.get("workitemid"),"PERFIOS", headerMap.get("tenantId"));
		ResponseDetails rd = new ResponseDetails();
		Events response_events = events_dao.save(event_obj);
		try {
			rd = aaClient.fiDataNotificationCallback(body, headerMap);
			CommonUtility.setResponseEvent(response_events, rd, "sync");
			response_events.setTransactionStatus("completed");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, new ObjectMapper().writeValueAsString(rd), properties.getMap().get("finvu.aa.req.res.log.flag"));
			log.debug("Exiting AaServiceImpl : fiDataNotificationCallback");
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtility.setErrorResponseEvent(response_events, e, "sync");
			events_dao.save(response_events);
			reqResLog.saveReqRes(response_events, null, e.getMessage(), properties.getMap().get("finvu.aa.req.res.log.flag"));
			if (e instanceof RestTemplateRemoteException)
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			else if (e instanceof RestTemplateUnauthorizedException){
				if(count<1) {
					try {
						setToken(null, headerMap);
						count++;
						return fiDataNotificationCallback(body, headerMap, count);
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
						throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
					} 			
				}
				else
					throw new RestTemplateUnauthorizedException(HttpStatus.UNAUTHORIZED, e.getMessage());
	
			}
			else
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}
	
	/**
	 * Reads the token configuration record first, then logs in through userLogin, which saves its
	 * own event and log entry. The login body's string form is parsed into the login response
	 * type, and the token found there overwrites the record's value before the record is saved.
	 * The header map is only passed on to userLogin for event tagging.
	 */
	private void setToken(UserLoginDto body, Map<String, String> header) throws RestClientException, NoSuchAlgorithmException, URISyntaxException, IOException {
		FintechConfig token = configRepository.getRecordByName("finvu.aa.access.token");
		ResponseDetails response = userLogin(header);
		UserLoginResponseDto tokenDetails = new ObjectMapper().readValue(response.getBody().toString(), UserLoginResponseDto.class);
		token.setValue(tokenDetails.getBody().getToken());
		configRepository.save(token);
		
	}
}
