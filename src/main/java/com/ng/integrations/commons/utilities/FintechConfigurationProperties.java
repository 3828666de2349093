package com.ng.integrations.commons.utilities;

import java.util.Map;

import lombok.Data;

/**
 * Config rows loaded at start, keyed by their full name.
 */
@Data
public class FintechConfigurationProperties {
	private Map<String, String> map;
}
