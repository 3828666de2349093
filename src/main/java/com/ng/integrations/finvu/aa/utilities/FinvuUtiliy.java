/*
 * Builds the Finvu login and consent-redirect data from the configuration map in properties.
 * userLogin serialises the DTO from userLoginBody, which uses getLoginHeader, and either posts it
 * to the configured login URL or returns mock JSON. getToken reads the access token record from
 * the repository, calls userLogin only when the record or its value is absent, then saves the
 * record. getResponseUrl turns a successful encrypted consent response into a redirect URL plus
 * consent handle, written into the caller's ResponseDetails.
 */
package com.ng.integrations.finvu.aa.utilities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.commons.dto.ResponseDetails;
import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.rest.RestTemplateFactory;
import com.ng.integrations.commons.utilities.ApiUriBuilder;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.FintechConfig;
import com.ng.integrations.event.repo.FintechConfigurationRepository;
import com.ng.integrations.finvu.aa.dto.ConsentRequestEncryptDto;
import com.ng.integrations.finvu.aa.dto.ConsentResponseDTO;
import com.ng.integrations.finvu.aa.dto.UrlResponseDTO;
import com.ng.integrations.finvu.aa.dto.UserLoginBody;
import com.ng.integrations.finvu.aa.dto.UserLoginDto;
import com.ng.integrations.finvu.aa.dto.UserLoginHeader;
import com.ng.integrations.finvu.aa.mock.MockAaResponse;
import com.ng.integrations.finvu.aa.response.dto.UserLoginResponseDto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class FinvuUtiliy {

	private static final Logger log = LoggerFactory.getLogger(FinvuUtiliy.class);

	/**
	 * Holds the configuration map of finvu.aa.* keys; a key missing from the map yields null.
	 */
	@Autowired
	@Qualifier("FintechAAConfigurationProperties")
	private FintechConfigurationProperties properties;

	/**
	 * Supplies the RestTemplate for the live login call, created on each call under the finvu.aa
	 * name.
	 */
	@Autowired
	@Qualifier("RestTemplateFactoryAa")
	private RestTemplateFactory restTemplateFactory;

	/**
	 * Stores the access token as a FintechConfig record named finvu.aa.access.token.
	 */
	@Autowired
	private FintechConfigurationRepository configRepository;

	/**
	 * Returns the login response body with code 200 in both live and mock mode; every failure
	 * leaves as a RestTemplateRemoteException.
	 */
	public ResponseDetails userLogin() throws IOException {
		log.debug("Entering AaClient :userLogin");
		try {
			ResponseDetails response = new ResponseDetails();
			Map<String, String> map = properties.getMap();
			UserLoginDto body = userLoginBody();
			String jsonBody = new ObjectMapper().writeValueAsString(body);
			String mockFlag = map.get("finvu.aa.mock_flag");

			// Only the exact string false selects the live call; any other value uses the mock. A
			// missing key throws NullPointerException, which the catch turns into BAD_REQUEST.
			if (mockFlag.equals("false")) {
				String base_url = map.get("finvu.aa.base.url");
				String api_url = map.get("finvu.aa.userLogin.url");
				String url = base_url + api_url;
				RestTemplate restTemplate = restTemplateFactory.createRestTemplate("finvu.aa");
				HttpHeaders requestHeaders = new HttpHeaders();
				requestHeaders.setContentType(MediaType.APPLICATION_JSON);
				HttpEntity<String> entity = new HttpEntity<String>(jsonBody, requestHeaders);
				// The response code below is fixed at 200 rather than taken from r.
				ResponseEntity<String> r = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
				response.setBody(r.getBody());
				response.setResponseCode(200);

			} else {
				// If UserLogin.json is missing, the body becomes an empty string.
				response.setBody(new MockAaResponse().getMockResponse("UserLogin"));
				response.setResponseCode(200);
			}
			log.debug("Exiting AaClient : userLogin");

			return response;
		} catch (Exception e) {
			e.printStackTrace();
			// A remote exception keeps its status code; any other failure, such as a JSON or
			// null-key error, becomes BAD_REQUEST with its message.
			if (e instanceof RestTemplateRemoteException) {
				throw new RestTemplateRemoteException(((RestTemplateRemoteException) e).getStatusCode(),
						e.getMessage());
			} else {
				throw new RestTemplateRemoteException(HttpStatus.BAD_REQUEST, e.getMessage());
			}
		}
	}

	/**
	 * Checks no expiry: an existing non-null value is returned without logging in again.
	 */
	public FintechConfig getToken(Map<String, String> headerMap)
			throws RestClientException, NoSuchAlgorithmException, URISyntaxException, IOException {

		FintechConfig token = configRepository.getRecordByName("finvu.aa.access.token");
		if (token == null) {
			token = new FintechConfig();
			token.setName("finvu.aa.access.token");
			// Parses the login body as UserLoginResponseDto, and its body token becomes the stored
			// value.
			ResponseDetails response = userLogin();
			UserLoginResponseDto tokenDetails = new ObjectMapper().readValue(response.getBody().toString(),
					UserLoginResponseDto.class);
			token.setValue(tokenDetails.getBody().getToken());
		} else if (token.getValue() == null) {
			ResponseDetails response = userLogin();
			UserLoginResponseDto tokenDetails = new ObjectMapper().readValue(response.getBody().toString(),
					UserLoginResponseDto.class);
			token.setValue(tokenDetails.getBody().getToken());
		}
		// Saves on every call, even when the stored value was already present.
		configRepository.save(token);
		return token;
	}

	public UserLoginDto userLoginBody() throws RestClientException, NoSuchAlgorithmException, URISyntaxException,
			IOException {
		// Create userLogin DTO
		UserLoginDto userLoginDto = new UserLoginDto();

		// Get login header
		UserLoginHeader header = getLoginHeader();

		// Set header in body
		userLoginDto.setHeader(header);

		// Set userId and password
		UserLoginBody body = new UserLoginBody();
		body.setPassword(properties.getMap().get("finvu.aa.password"));
		body.setUserId(properties.getMap().get("finvu.aa.userId"));
		userLoginDto.setBody(body);

		return userLoginDto;
	}

	/**
	 * Takes rid and channelId straight from configuration; ts is the current time in the system
	 * default zone.
	 */
	public UserLoginHeader getLoginHeader() {

		// Create header
		UserLoginHeader header = new UserLoginHeader();

		header.setRid(properties.getMap().get("finvu.aa.rid"));

		header.setChannelId(properties.getMap().get("finvu.aa.channelId"));

		// Get current timestamp

		ZonedDateTime zonedDateTime = ZonedDateTime.now();

		// Format the timestamp as yyyy-MM-dd'T'HH:mm:ss.SSSZ
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		// Z prints the offset without a colon, for example +0530 or +0000, after the milliseconds.
		String formattedTimestamp = zonedDateTime.format(formatter);

		header.setTs(formattedTimestamp);

		return header;
	}

	/**
	 * Fills rd only on status 200; any other status returns rd unchanged.
	 */
	public ResponseDetails getResponseUrl(ResponseEntity<String> response, ConsentRequestEncryptDto req,
			ResponseDetails rd) throws JsonMappingException, JsonProcessingException, UnsupportedEncodingException {
		log.debug("Enterting AaClient getResponseUrl");
		if (response.getStatusCodeValue() == 200) {

			// The provider is the segment after the first @ in custId, so user@xyz gives the key
			// finvu.aa.xyz.response.base.url. A custId with nothing after @ throws
			// ArrayIndexOutOfBoundsException.
			String provider[] = req.getBody().getCustId().split("@");
			String keyToSearch = "finvu.aa." + provider[1] + ".response.base.url";
			String responseBaseUrl = properties.getMap().get(keyToSearch);

			ConsentResponseDTO responseDto = new ObjectMapper().readValue(response.getBody(),
					ConsentResponseDTO.class);
			// The encrypted request, request date and encrypted FIU id become the ecreq, reqdate
			// and fi query parameters of the redirect URL.
			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("ecreq", responseDto.getBody().getEncryptedRequest());
			queryParams.put("reqdate", responseDto.getBody().getRequestDate());
			queryParams.put("fi", responseDto.getBody().getEncryptedFiuId());
			String url = ApiUriBuilder.apiUriBuilder(responseBaseUrl, queryParams);

			log.debug("responseURL: " + url);
			UrlResponseDTO urlResponseDTO = new UrlResponseDTO();
			urlResponseDTO.setConsentHandleId(responseDto.getBody().getConsentHandle());
			urlResponseDTO.setResponseUrl(url);
			// The caller receives this JSON with consent handle and URL, not the aggregator's raw
			// response.
			String responseBody = new ObjectMapper().writeValueAsString(urlResponseDTO);
			rd.setBody(responseBody);
			// Reference id is the consent handle and the user session id joined by '#'
			rd.setRefId(responseDto.getBody().getConsentHandle() + "#" + req.getBody().getUserSessionId());
			// Always 200 here, since this branch runs only for that status.
			rd.setResponseCode(response.getStatusCodeValue());

		}
		log.debug("Exiting AaClient getResponseUrl");
		return rd;
	}

}
