package com.ng.integrations.finvu.aa.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The part of the AA's consent request reply that the provider URL is built from.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConsentResponseDTO {

	private Body body;

	@Data
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Body {
		private String consentHandle;
		private String encryptedRequest;
		private String requestDate;
		private String encryptedFiuId;
	}
}
