/*
 * Starts the Spring Boot application that serves the booth's web endpoints, with the scheduler
 * enabled for timed jobs.
 */
package com.minodex.lt.selfiebooth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the Selfie Booth web service. It lies above the controllers and services packages,
 * so that both are scanned. Scheduling is on for the cleanup of old images.
 */
@SpringBootApplication
@EnableScheduling
public class SelfieBoothApplication {

    /**
     * Boots the Spring context; it keeps running until the process is stopped.
     */
    public static void main(String[] args) {
        SpringApplication.run(SelfieBoothApplication.class, args);
    }

}
