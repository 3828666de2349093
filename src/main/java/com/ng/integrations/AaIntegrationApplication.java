/*
 * Starts the Spring Boot application; component scanning and auto-configuration begin from this
 * package.
 */
package com.ng.integrations;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AaIntegrationApplication {

	public static void main(String[] args) {
		SpringApplication.run(AaIntegrationApplication.class, args);
	}

}
