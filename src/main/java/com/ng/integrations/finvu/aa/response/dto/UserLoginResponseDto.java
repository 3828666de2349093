package com.ng.integrations.finvu.aa.response.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The part of the AA's login reply that holds the access token.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLoginResponseDto {

	private Body body;

	@Data
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Body {
		private String token;
	}
}
