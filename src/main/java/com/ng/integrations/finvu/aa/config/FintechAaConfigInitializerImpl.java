/*
 * Builds the configuration beans and REST template factories for the account-aggregator
 * integration from name/value rows in the fintech configuration table. Each properties bean runs a
 * prefix query on row names and copies every returned row into a fresh map keyed by name. The two
 * factory beans then wrap the shared RestTemplateBuilder with one of those maps. Because the class
 * is a Spring @Configuration, the calls from the factory methods to the properties methods go
 * through the container and return the registered singleton beans instead of running the query
 * again.
 */
package com.ng.integrations.finvu.aa.config;

import com.ng.integrations.commons.rest.InternalRestTemplateFactory;
import com.ng.integrations.commons.rest.RestTemplateFactory;
import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.FintechConfig;
import com.ng.integrations.event.repo.FintechConfigurationRepository;
import com.ng.integrations.finvu.aa.constants.AaConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FintechAaConfigInitializerImpl {

	private static final Logger log = LoggerFactory.getLogger(FintechAaConfigInitializerImpl.class);

	@Autowired
	private FintechConfigurationRepository aaRepository;
	
	@Autowired
	private RestTemplateBuilder aaBuilder;

	@Bean(name="InternalFintechAAConfigurationProperties")
	public FintechConfigurationProperties getInternalFintechAAConfigurationProperties() {
		FintechConfigurationProperties configProperties = new FintechConfigurationProperties();
		// The "finvu.aa.internal" prefix keeps this map to the internal rows only, for example a
		// row named finvu.aa.internal.x.
		List<FintechConfig> list = aaRepository.findByNameStartsWith(AaConstants.FINVU_AA_INTERNAL_CONFIG_BASE_NAME);
		log.debug("data returned from the select query for " + AaConstants.FINVU_AA_INTERNAL_CONFIG_BASE_NAME
				+ " is " + list.size());
		Map<String, String> map = new HashMap<>();
		// If two rows share a name, the later one in the query result overwrites the earlier one.
		// An empty result gives an empty map, not null.
		for (FintechConfig item : list) {
			map.put(item.getName(), item.getValue());
		}
		configProperties.setMap(map);
		return configProperties;
	}
	
	@Bean(name="FintechAAConfigurationProperties")
	public FintechConfigurationProperties getFintechAAConfigurationProperties() {
		FintechConfigurationProperties configProperties = new FintechConfigurationProperties();
		// The "finvu.aa" prefix also matches every "finvu.aa.internal..." name, so this map holds
		// the internal rows as well as the others.
		List<FintechConfig> list = aaRepository.findByNameStartsWith(AaConstants.FINVU_AA_CONFIG_BASE_NAME);
		log.debug("data returned from the select query for " + AaConstants.FINVU_AA_CONFIG_BASE_NAME + " is "
				+ list.size());
		Map<String, String> map = new HashMap<>();
		for (FintechConfig item : list) {
			map.put(item.getName(), item.getValue());
		}
		configProperties.setMap(map);
		return configProperties;
	}
	
	@Bean(name="InternalRestTemplateFactoryAa")
	public InternalRestTemplateFactory getInternalRestTemplateFactory() {
		return new InternalRestTemplateFactory(aaBuilder, getInternalFintechAAConfigurationProperties());
	}

	@Bean(name="RestTemplateFactoryAa")	
	public RestTemplateFactory getRestTemplateFactory() {
		return new RestTemplateFactory(aaBuilder, getFintechAAConfigurationProperties());
	}

}
