/*
 * FI data request envelope whose body uses the internal body type.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class FIDataRequestDtoInternal {
	private UserLoginHeader header;
	private FIDataRequestBodyInternal body;
}
