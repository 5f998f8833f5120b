/*
 * Starts the Spring Boot application and registers one RestTemplate bean; the tests bind a mock
 * server to this shared instance to intercept outgoing calls.
 */
package com.cyranex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class SldApplication {

    public static void main(String[] args) {
        SpringApplication.run(SldApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
