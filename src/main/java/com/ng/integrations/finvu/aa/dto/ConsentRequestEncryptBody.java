/*
 * Jackson binds the public fields directly, and Lombok still adds accessors. Null fields are
 * dropped from the serialized JSON.
 */
package com.ng.integrations.finvu.aa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsentRequestEncryptBody {
    public String custId ;
    public String consentDescription;
    public String templateName;
    public String userSessionId;
    public String pan;
    public String redirectUrl;
}
