/*
 * Consent request envelope: a login header plus the consent request body.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class ConsentRequestEncryptDto {
	private UserLoginHeader header;
	private ConsentRequestEncryptBody body;
}
