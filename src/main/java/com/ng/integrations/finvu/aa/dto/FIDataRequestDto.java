/*
 * FI data request envelope: a login header plus the request body.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class FIDataRequestDto {
	private UserLoginHeader header;
	private FIDataRequestBody body;
}
