/*
 * Login request envelope: a header plus the user id and password body.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class UserLoginDto {
	private UserLoginHeader header;
	private UserLoginBody body;
}
