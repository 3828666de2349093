/*
 * Lombok @Data generates getters, setters, equals and hashCode for these login header fields.
 */
package com.ng.integrations.finvu.aa.dto;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class UserLoginHeader {
	private String rid;
	private String ts; // yyyy-MM-dd'T'HH:mm:ss.SSSZ
	private String channelId;
}
