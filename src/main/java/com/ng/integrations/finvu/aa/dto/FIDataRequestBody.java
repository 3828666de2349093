/*
 * Fetch request whose range bounds are Date objects; the internal variant holds them as strings.
 */
package com.ng.integrations.finvu.aa.dto;

import java.util.Date;
import lombok.Data;

@Data
public class FIDataRequestBody {

    private String custId;
    private String consentId;
    private String consentHandleId;
    private Date dateTimeRangeFrom;
    private Date dateTimeRangeTo;

}
