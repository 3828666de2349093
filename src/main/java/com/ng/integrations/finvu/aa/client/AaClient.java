/*
 * Wraps the account aggregator's HTTP calls. Each public method reads the shared properties map
 * and gets a bearer token from FinvuUtiliy using the caller's header map. It then either sends a
 * JSON request through a RestTemplate, or, when the mock flag is anything but "false", returns a
 * stored MockAaResponse reply with code 200. Results are copied into a ResponseDetails (body,
 * status code, and in some methods a refId and url). The two body-taking notification callbacks
 * post to a separate callback base URL through the internal template factory. Every public method
 * rethrows failures as RestTemplateRemoteException or RestTemplateUnauthorizedException.
 */
package com.ng.integrations.finvu.aa.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.exception.RestTemplateUnauthorizedException;
import com.ng.integrations.commons.rest.InternalRestTemplateFactory;
import com.ng.integrations.commons.rest.RestTemplateFactory;
import com.ng.integrations.commons.utilities.ApiUriBuilder;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.finvu.aa.dto.CheckConsentStatusResponseDTO;
import com.ng.integrations.finvu.aa.dto.ConsentNotificationDTO;
import com.ng.integrations.finvu.aa.dto.ConsentRequestEncryptDto;
import com.ng.integrations.finvu.aa.dto.ConsentResponseDTO;
import com.ng.integrations.finvu.aa.dto.DataCallbackDTO;
import com.ng.integrations.finvu.aa.dto.FIDataRequestDto;
import com.ng.integrations.finvu.aa.dto.FIDataRequestDtoInternal;
import com.ng.integrations.finvu.aa.dto.UrlResponseDTO;
import com.ng.integrations.finvu.aa.mock.MockAaResponse;
import com.ng.integrations.finvu.aa.utilities.FinvuUtiliy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AaClient {
	private static final Logger log = LoggerFactory.getLogger(AaClient.class);
	/**
	 * Source of every URL template, base URL, mock flag and client credential used here; getMap()
	 * is called afresh in each method, so no values are cached in this class.
	 */
	@Autowired
	@Qualifier("FintechAAConfigurationProperties")
	private FintechConfigurationProperties properties;

	/**
	 * Builds the RestTemplate for calls to the aggregator itself, always with the "finvu.aa" key.
	 */
	@Autowired
	@Qualifier("RestTemplateFactoryAa")
	private RestTemplateFactory restTemplateFactory;

	/**
	 * Builds the RestTemplate for the two body-taking notification callbacks, with the
	 * "finvu.aa.internal" key rather than the one used for aggregator calls.
	 */
	@Autowired
	@Qualifier("InternalRestTemplateFactoryAa")
	private InternalRestTemplateFactory internalResttemplateFactory;

	/**
	 * Supplies the bearer token for every request, derived from the incoming header map.
	 */
	@Autowired
	private FinvuUtiliy finvuUtility;

	/**
	 * Consent Request
	 * 
	 * @param body
	 * @param headerMap
	 * @return
	 * @throws IOException
	 */
	public ResponseDetails consentRequestEncrypt(ConsentRequestEncryptDto body, Map<String, String> headerMap)
			throws IOException {
		// Posts the serialized consent request. On a 200 reply, getResponseUrl replaces the raw
		// reply with a redirect URL and consent handle. The mock branch returns the stored
		// "ConsentRequestEncrypt" reply as is, without that rewrite and without a refId.
		log.debug("Entering AaClient :consentRequestEncrypt");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();
			// The token is fetched before the mock check, so even the mock branch fails if
			// FinvuUtiliy cannot produce a token from these headers.
			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			ObjectMapper objectMapper = new ObjectMapper();
			String jsonBody = objectMapper.writeValueAsString(body);

			String mockFlag = map.get("finvu.aa.mock_flag");
			log.debug("mockFlag: " + mockFlag);

			// Only the exact string "false" selects the real call; any other value, such as
			// "False" or "true", takes the mock branch. A missing key yields null, and the
			// NullPointerException is turned into BAD_REQUEST by the catch below.
			if (mockFlag.equals("false")) {
				log.debug("inside mock false");
				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.consentRequestEncrypt.url");
				// No separator is inserted, so base "B" with path "/p" gives "B/p" and base "B"
				// with path "p" gives "Bp".
				String url = baseUrl + apiUrl;
				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				HttpEntity<String> entity = new HttpEntity<>(jsonBody, httpHeaders);
				exchangeResponse = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
				// When the status is not 200, getResponseUrl returns the ResponseDetails
				// untouched, so neither the body nor the response code is set for that case.
				response = getResponseUrl(exchangeResponse, body, response);
			} else {
				response.setBody(new MockAaResponse().getMockResponse("ConsentRequestEncrypt"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : consentRequestEncrypt");
			return response;
		} catch (Exception e) {
			log.debug("Exception AaClient: consentRequestEncrypt " + e);
			e.printStackTrace();
			// A fresh exception is thrown with the same status code and message, so the original
			// cause and stack trace survive only in the printStackTrace output. Any other
			// exception, such as a JSON, token or null-pointer failure, is reported as
			// BAD_REQUEST.
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	/**
	 * Consent Status
	 * 
	 * @param consentHandleId
	 * @param custId
	 * @param headerMap
	 * @return
	 * @throws IOException
	 */
	public ResponseDetails consentStatus(String consentHandleId, String custId, Map<String, String> headerMap)
			throws IOException {
		// Fills the consent status URL template and sends a GET. It returns the raw body and
		// status code, and parses the body only to take the consent id as refId. Unlike the other
		// methods, it also records the request URL on the result.
		log.debug("Entering AaClient :consentStatus");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();
			Map<String, String> map = properties.getMap();

			String url = null;
			String bearerToken = finvuUtility.getToken(headerMap).getValue();

			String mockFlag = map.get("finvu.aa.mock_flag");
			log.debug("mock flag: " + mockFlag);

			if (mockFlag.equals("false")) {
				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.consentStatus.url");
				log.debug("api url: " + apiUrl);

				// String.replace substitutes every occurrence and inserts the value verbatim,
				// without URL encoding. For example, template "/s/<consentHandleId>/<custId>" with
				// "h1" and "u@p" becomes "/s/h1/u@p". A null argument throws NullPointerException,
				// which ends as BAD_REQUEST.
				apiUrl = apiUrl.replace("<consentHandleId>", consentHandleId);
				log.debug("api url: " + apiUrl);
				apiUrl = apiUrl.replace("<custId>", custId);
				log.debug("api url: " + apiUrl);

				url = baseUrl + apiUrl;

				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);

				HttpEntity<String> entity = new HttpEntity<>(httpHeaders);

				// A GET with only headers; the entity carries no body.
				exchangeResponse = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
				response.setBody(exchangeResponse.getBody());
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
				ObjectMapper om = new ObjectMapper();
				// Parsing happens after the body and code are set, but a parse failure or a
				// missing body section still throws, so the caller gets a BAD_REQUEST exception
				// instead of the already-received reply.
				CheckConsentStatusResponseDTO responseDto = om.readValue(exchangeResponse.getBody(),
						CheckConsentStatusResponseDTO.class);
				response.setRefId(responseDto.getBody().getConsentId());

			} else {
				response.setBody(new MockAaResponse().getMockResponse("ConsentStatus"));
				log.debug("response: " + response);
				response.setResponseCode(200);
				// The mock branch always reports the fixed refId "MockConsentId".
				response.setRefId("MockConsentId");

			}
			// In the mock branch url is still null here, so the result's url is null.
			response.setUrl(url);
			log.debug("Exiting AaClient : consentStatus");
			return response;
		} catch (Exception e) {
			log.debug("Exception AaClient: consentRequestEncrypt " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiDataRequest(FIDataRequestDto body, Map<String, String> headerMap) throws IOException {
		// Posts the serialized FIDataRequestDto to the fiDataRequest endpoint and returns the
		// reply body and status code unchanged.
		log.debug("Entering AaClient :fiDataRequest");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();
			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			ObjectMapper objectMapper = new ObjectMapper();
			String jsonBody = objectMapper.writeValueAsString(body);

			String mockFlag = map.get("finvu.aa.mock_flag");

			if (mockFlag.equals("false")) {

				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.fiDataRequest.url");
				String url = baseUrl + apiUrl;

				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				HttpEntity<String> entity = new HttpEntity<>(jsonBody, httpHeaders);
				exchangeResponse = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
				response.setBody(exchangeResponse.getBody());
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiDataRequest"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiDataRequest");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: consentRequestEncrypt " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiDataRequestInternal(FIDataRequestDtoInternal body, Map<String, String> headerMap)
			throws IOException {
		// Uses the same endpoint key and mock reply as fiDataRequest; only the request body type
		// differs.
		log.debug("Entering AaClient :fiDataRequestInternal");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();
			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			ObjectMapper objectMapper = new ObjectMapper();
			String jsonBody = objectMapper.writeValueAsString(body);

			String mockFlag = map.get("finvu.aa.mock_flag");

			if (mockFlag.equals("false")) {

				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.fiDataRequest.url");
				String url = baseUrl + apiUrl;

				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				HttpEntity<String> entity = new HttpEntity<>(jsonBody, httpHeaders);
				exchangeResponse = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
				response.setBody(exchangeResponse.getBody());
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiDataRequest"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiDataRequestInternal");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: fiDataRequestInternal " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiStatus(String consentId, String sessionId, String consentHandle, String custId,
			Map<String, String> headerMap) throws IOException {
		// Fills the four placeholders of the fiStatus template and returns the raw GET reply body
		// with its status code.
		log.debug("Entering AaClient :fiStatus");
		try {
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();
			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			String mockFlag = map.get("finvu.aa.mock_flag");

			if (mockFlag.equals("false")) {
				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.fiStatus.url");

				// Each value is inserted verbatim and unencoded, in this order. A null argument
				// throws NullPointerException, which the catch reports as BAD_REQUEST.
				apiUrl = apiUrl.replace("<consentId>", consentId);
				apiUrl = apiUrl.replace("<sessionId>", sessionId);
				apiUrl = apiUrl.replace("<consentHandle>", consentHandle);
				apiUrl = apiUrl.replace("<custId>", custId);

				String url = baseUrl + apiUrl;
				log.debug("fiStatus: " + url);
				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				// Headers only, since the status query carries its parameters in the URL.
				HttpEntity<String> entity = new HttpEntity<>(httpHeaders);
				ResponseEntity<String> exchangeResponse = restTemplate.exchange(url, HttpMethod.GET, entity,
						String.class);

				response.setBody(exchangeResponse.getBody());
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiStatus"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiStatus");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: consentRequestEncrypt " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiConsentNotificationCallback(String consentId, String sessionId, String consentHandle,
			String custId, Map<String, String> headerMap) throws IOException {
		// Sends the same GET as fiStatus, built from the fiStatus URL template, and returns the
		// body and status code the same way.
		log.debug("Entering AaClient :fiConsentNotificationCallback");
		try {
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();
			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			String mockFlag = map.get("finvu.aa.mock_flag");
			if (mockFlag.equals("false")) {
				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.fiStatus.url");

				apiUrl = apiUrl.replace("<consentId>", consentId);
				apiUrl = apiUrl.replace("<sessionId>", sessionId);
				apiUrl = apiUrl.replace("<consentHandle>", consentHandle);
				apiUrl = apiUrl.replace("<custId>", custId);

				String url = baseUrl + apiUrl;

				log.debug("fiStatus: " + url);
				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				HttpEntity<String> entity = new HttpEntity<>(httpHeaders);
				ResponseEntity<String> exchangeResponse = restTemplate.exchange(url, HttpMethod.GET, entity,
						String.class);

				response.setBody(exchangeResponse.getBody());
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiStatus"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiStatus");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: consentRequestEncrypt " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiFetch(String custId, String consentId, String sessionId, Map<String, String> headerMap)
			throws IOException {
		// Fills custId, consentId and sessionId into the fiFetch URL template, sends a GET, and
		// returns the raw body and status code.
		log.debug("Entering AaClient :fiFetch");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();
			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			String mockFlag = map.get("finvu.aa.mock_flag");

			if (mockFlag.equals("false")) {

				String baseUrl = map.get("finvu.aa.base.url");
				String apiUrl = map.get("finvu.aa.fiFetch.url");
				// Placeholders not present in the template are left alone, and unknown
				// placeholders stay in the URL as literal text.
				apiUrl = apiUrl.replace("<custId>", custId);
				apiUrl = apiUrl.replace("<consentId>", consentId);
				apiUrl = apiUrl.replace("<sessionId>", sessionId);
				String url = baseUrl + apiUrl;

				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				HttpEntity<String> entity = new HttpEntity<>(httpHeaders);
				exchangeResponse = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
				response.setBody(exchangeResponse.getBody());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiFetch"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiFetch");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: consentRequestEncrypt " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiConsentNotificationCallback(ConsentNotificationDTO body, Map<String, String> headerMap)
			throws IOException {
		// Forwards a consent notification as a JSON POST to the callback base URL, not the
		// aggregator base URL. Besides the bearer token, it adds clientId and clientSecret headers
		// read from properties. The mock branch returns the stored "FiFetch" reply.
		log.debug("Entering AaClient :fiConsentNotificationCallback");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();

			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			String mockFlag = map.get("finvu.aa.mock_flag");

			if (mockFlag.equals("false")) {
				String baseUrl = map.get("finvu.aa.callback.base.url");
				String apiUrl = map.get("finvu.aa.consentcallback.api.url");
				String url = baseUrl + apiUrl;
				ObjectMapper objectMapper = new ObjectMapper();
				// The body is serialized twice, once for this log line and once for the entity
				// below; both produce the same JSON from the same object.
				log.debug("requestBody: " + objectMapper.writeValueAsString(body));
				// The internal factory is used here, so this call gets whatever configuration the
				// "finvu.aa.internal" key selects instead of the aggregator template.
				RestTemplate restTemplate = internalResttemplateFactory.createRestTemplate("finvu.aa.internal");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				// add appends to any existing values, so these credentials travel alongside the
				// Authorization and Content-Type headers set by createHeaders.
				httpHeaders.add("clientId", map.get("finvu.aa.clientId"));
				httpHeaders.add("clientSecret", map.get("finvu.aa.clientSecret"));
				HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(body), httpHeaders);
				exchangeResponse = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
				response.setBody(exchangeResponse.getBody());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiFetch"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiConsentNotificationCallback");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: fiConsentNotificationCallback " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	public ResponseDetails fiDataNotificationCallback(DataCallbackDTO body, Map<String, String> headerMap)
			throws IOException {
		// Same flow as the consent notification callback, but it posts a DataCallbackDTO to the
		// datacallback path under the callback base URL. In mock mode it also returns the
		// "FiFetch" reply.
		log.debug("Entering AaClient :fiDataNotificationCallback");
		try {
			ResponseEntity<String> exchangeResponse;
			ResponseDetails response = new ResponseDetails();

			Map<String, String> map = properties.getMap();

			String bearerToken = finvuUtility.getToken(headerMap).getValue();
			String mockFlag = map.get("finvu.aa.mock_flag");

			if (mockFlag.equals("false")) {
				String baseUrl = map.get("finvu.aa.callback.base.url");
				String apiUrl = map.get("finvu.aa.datacallback.api.url");
				String url = baseUrl + apiUrl;

				RestTemplate restTemplate = internalResttemplateFactory.createRestTemplate("finvu.aa.internal");
				HttpHeaders httpHeaders = createHeaders(bearerToken);
				httpHeaders.add("clientId", map.get("finvu.aa.clientId"));
				httpHeaders.add("clientSecret", map.get("finvu.aa.clientSecret"));
				// Serialization happens inline; a Jackson failure here becomes a BAD_REQUEST
				// exception from the catch block.
				HttpEntity<String> entity = new HttpEntity<>(new ObjectMapper().writeValueAsString(body), httpHeaders);
				exchangeResponse = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
				response.setResponseCode(exchangeResponse.getStatusCodeValue());
				response.setBody(exchangeResponse.getBody());
			} else {
				response.setBody(new MockAaResponse().getMockResponse("FiFetch"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : fiDataNotificationCallback");
			return response;
		} catch (Exception e) {

			log.debug("Exception AaClient: fiDataNotificationCallback " + e);
			e.printStackTrace();
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(), e.getMessage());
			} else if (e instanceof RestTemplateUnauthorizedException) {
				throw new RestTemplateUnauthorizedException(((RestTemplateUnauthorizedException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	/**
	 * Returns the text after the first '@', or the literal "Invalid input" when there is no '@' or
	 * nothing follows it. For example, "u@p" gives "p", "u@" gives "Invalid input", and "abc"
	 * gives "Invalid input".
	 */
	private static String extractStringAfterAt(String input) {
		log.debug("String input: " + input);
		log.debug("Enterting AaClient extractStringAfterAt");
		int atIndex = input.indexOf('@');

		if (atIndex != -1 && atIndex < input.length() - 1) {
			log.debug("Exiting AaClient getResponseUrl");
			return input.substring(atIndex + 1);
		} else {
			log.debug("Exiting AaClient getResponseUrl");
			return "Invalid input"; // "@" symbol not found or no characters after it
		}
	}

	private ResponseDetails getResponseUrl(ResponseEntity<String> response, ConsentRequestEncryptDto req,
			ResponseDetails rd) throws JsonMappingException, JsonProcessingException, UnsupportedEncodingException {
		// Turns a successful consent reply into the caller-facing result: a JSON body holding the
		// consent handle and a provider-specific redirect URL, and a refId of the form
		// handle#custId.
		log.debug("Enterting AaClient getResponseUrl");
		if (response.getStatusCodeValue() == 200) {

			// The provider is the second segment of custId split on '@'. "u@p" gives "p", and
			// "a@b@c" gives "b". A custId without '@' throws ArrayIndexOutOfBoundsException, which
			// the calling method reports as BAD_REQUEST.
			String[] provider = req.getBody().getCustId().split("@");
			// For provider "p" the lookup key is "finvu.aa.p.response.base.url", so each provider
			// needs its own property entry.
			String keyToSearch = "finvu.aa." + provider[1] + ".response.base.url";

			String responseBaseUrl = properties.getMap().get(keyToSearch);
			ConsentResponseDTO responseDto = new ObjectMapper().readValue(response.getBody(),
					ConsentResponseDTO.class);

			Map<String, String> queryParams = new HashMap<>();
			// The three query values come from the encrypted request fields of the reply and are
			// attached to the provider's response base URL by ApiUriBuilder.
			queryParams.put("ecreq", responseDto.getBody().getEncryptedRequest());
			queryParams.put("reqdate", responseDto.getBody().getRequestDate());
			queryParams.put("fi", responseDto.getBody().getEncryptedFiuId());

			String url = ApiUriBuilder.apiUriBuilder(responseBaseUrl, queryParams);

			log.debug("responseURL: " + url);

			UrlResponseDTO urlResponseDTO = new UrlResponseDTO();
			urlResponseDTO.setConsentHandleId(responseDto.getBody().getConsentHandle());
			urlResponseDTO.setResponseUrl(url);
			// The result body is this new JSON, not the aggregator's original reply, which is
			// discarded.
			String responseBody = new ObjectMapper().writeValueAsString(urlResponseDTO);
			rd.setBody(responseBody);
			// For consent handle "H" and custId "u@p", the refId is "H#u@p".
			rd.setRefId(responseDto.getBody().getConsentHandle() + "#" + req.getBody().getCustId());
			// Only 200 reaches this line, so the stored code is always 200 here.
			rd.setResponseCode(response.getStatusCodeValue());
		}
		log.debug("Exiting AaClient getResponseUrl");
		return rd;
	}

	/**
	 * Shared by every request in this class, GETs included: it sets bearer authorization with the
	 * given token and declares a JSON content type.
	 */
	private HttpHeaders createHeaders(String bearerToken) {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(bearerToken);
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}

}
