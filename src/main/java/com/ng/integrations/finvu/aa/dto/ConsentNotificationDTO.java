/*
 * Carries a consent notification as JSON. Lombok generates the accessors, and null fields are left
 * out when serialized, so an unset consentId or fiDataFetchResponse produces no key.
 */
package com.ng.integrations.finvu.aa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ng.integrations.commons.dto.ResponseDetails;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsentNotificationDTO {

    @JsonProperty("consentHandle")
    private String consentHandle;

    @JsonProperty("status")
    private String status;

    @JsonProperty("consentId")
    private String consentId;

    @JsonProperty("fiDataFetchResponse")
    private ResponseDetails fiDataFetchResponse;

}
