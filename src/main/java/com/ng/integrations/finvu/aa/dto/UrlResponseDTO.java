/*
 * Pairs a response URL with a consent handle id; Lombok supplies the accessors.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class UrlResponseDTO {

    private String responseUrl;
    private String consentHandleId;
}
