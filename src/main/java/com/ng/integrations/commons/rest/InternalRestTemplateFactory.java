package com.ng.integrations.commons.rest;

import com.ng.integrations.commons.utilities.FintechConfigurationProperties;

import org.springframework.boot.web.client.RestTemplateBuilder;

/**
 * The RestTemplateFactory for calls to the lending system's own services.
 */
public class InternalRestTemplateFactory extends RestTemplateFactory {

	public InternalRestTemplateFactory(RestTemplateBuilder builder, FintechConfigurationProperties properties) {
		super(builder, properties);
	}
}
