/*
 * Holds the same six fields as ConsentRequestEncryptBody, but private and without Jackson
 * annotations.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class GstTurnoverBody {

    private String custId;
    private String consentDescription;
    private String templateName;
    private String userSessionId;
    private String redirectUrl;
    private String pan;

}
