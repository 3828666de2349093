/*
 * User id and password carried in a login request body.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;

@Data
public class UserLoginBody {
	private String userId;
	private String password;
}
