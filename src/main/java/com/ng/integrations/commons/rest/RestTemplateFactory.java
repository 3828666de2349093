/*
 * Turns a config prefix into a configured RestTemplate. createRestTemplate reads the shared config
 * map once, starts from the injected builder, adds the error handler and any timeouts, then
 * builds. Settings are read only at build time, so later changes to the map do not reach a
 * template that is already built.
 */
package com.ng.integrations.commons.rest;

import com.ng.integrations.commons.exception.RestTemplateRemoteException;
import com.ng.integrations.commons.exception.RestTemplateUnauthorizedException;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Builds RestTemplates whose 4xx and 5xx replies end as RestTemplateUnauthorizedException (401)
 * or RestTemplateRemoteException (any other), with the timeouts of the config rows
 * "<prefix>.connect.timeout" and "<prefix>.read.timeout" in milliseconds, where present.
 */
public class RestTemplateFactory {

	/**
	 * RestTemplateBuilder is immutable, so each builder call below returns a new builder and this
	 * shared one stays as it is.
	 */
	private final RestTemplateBuilder builder;

	private final FintechConfigurationProperties properties;

	public RestTemplateFactory(RestTemplateBuilder builder, FintechConfigurationProperties properties) {
		this.builder = builder;
		this.properties = properties;
	}

	public RestTemplate createRestTemplate(String prefix) {
		Map<String, String> map = properties.getMap();
		// Only handleError is replaced; the inherited hasError still decides that 4xx and 5xx
		// replies reach it.
		RestTemplateBuilder restTemplateBuilder = builder.errorHandler(new DefaultResponseErrorHandler() {
			@Override
			public void handleError(ClientHttpResponse response) throws IOException {
				HttpStatus status = response.getStatusCode();
				// The body is read as UTF-8 and becomes the exception message, which
				// CommonUtility.setErrorResponseEvent records as the event's error message.
				String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
				// Only 401 gets the unauthorized type; 403 or 500, for example, end as
				// RestTemplateRemoteException.
				if (status == HttpStatus.UNAUTHORIZED) {
					throw new RestTemplateUnauthorizedException(status, body);
				}
				throw new RestTemplateRemoteException(status, body);
			}
		});
		// With prefix "finvu.aa" the key is "finvu.aa.connect.timeout"; a value of "5000" gives a
		// five-second timeout.
		String connectTimeout = map.get(prefix + ".connect.timeout");
		if (connectTimeout != null) {
			// A non-numeric value makes Long.parseLong throw NumberFormatException, and no
			// template is built.
			restTemplateBuilder = restTemplateBuilder.setConnectTimeout(Duration.ofMillis(Long.parseLong(connectTimeout)));
		}
		// When the key is absent, the builder's default read timeout stays.
		String readTimeout = map.get(prefix + ".read.timeout");
		if (readTimeout != null) {
			restTemplateBuilder = restTemplateBuilder.setReadTimeout(Duration.ofMillis(Long.parseLong(readTimeout)));
		}
		return restTemplateBuilder.build();
	}
}
