package com.ng.integrations.finvu.aa.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The part of the AA's consent status reply that the service reads.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckConsentStatusResponseDTO {

	private Body body;

	@Data
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Body {
		private String consentStatus;
		private String consentId;
	}
}
