/*
 * Same fields as the Date-based request, but the range bounds stay unparsed strings.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class FIDataRequestBodyInternal {
	private String custId;
    private String consentId;
    private String consentHandleId;
    private String dateTimeRangeFrom;
    private String dateTimeRangeTo;
}
