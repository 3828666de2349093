/*
 * Binds JSON keys to private fields through the annotations alone, since the class defines no
 * accessors.
 */
package com.ng.integrations.finvu.aa.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataCallbackDTO {

    @JsonProperty("consentHandle")
    private String consentHandle;

    @JsonProperty("dataSessionId")
    private String dataSessionId;

    @JsonProperty("status")
    private String status;

}
