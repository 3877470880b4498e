package com.minodex.lt.selfiebooth.controllers;

import com.google.zxing.WriterException;
import com.minodex.lt.selfiebooth.services.SelfieBoothService;

import java.io.IOException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller for Unitys SelfieBooth. It has GET calls for saved images
 * and a POST call which creates the QR code.
 */
@RestController
@RequestMapping("/api/selfiebooth")
public class SelfieBoothController {
    private final SelfieBoothService service;

    public SelfieBoothController(SelfieBoothService service) {
        this.service = service;
    }

    /**
     * This endpoint responds with an image for the uuid
     *
     * @return byte array of requested image
     */
    @GetMapping(value = "/images/{uuid}.jpg", produces = MediaType.IMAGE_JPEG_VALUE)
    public ResponseEntity<?> getImage(@PathVariable String uuid) {
        try {
            // A uuid that does not parse throws IllegalArgumentException here, so malformed ids
            // get the same 404 as ids with no saved file.
            byte[] image = service.readImage(uuid);
            return new ResponseEntity<>(image, HttpStatus.OK);
        } catch (IOException | IllegalArgumentException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * This endpoint saves a posted image and responds with a QR code linking to it
     */
    @PostMapping(value = "/generate-qr", produces = MediaType.IMAGE_PNG_VALUE, consumes = MediaType.IMAGE_PNG_VALUE)
    public ResponseEntity<?> postToQR(@RequestBody byte[] image, @RequestHeader("Photo-Url") String photoUrl) {
        // The PNG check runs first, so a bad body is reported even when the header is also empty.
        // A request with no Photo-Url header at all is rejected by Spring before this method runs.
        if (!service.isValidImage(image)) {
            return new ResponseEntity<>("This is not a .png", HttpStatus.CONFLICT);
        } else if (photoUrl.isEmpty()) {
            return new ResponseEntity<>("There is no photo URL, check Unity.", HttpStatus.CONFLICT);
        }

        // The same id names the saved file and ends the link encoded in the QR code.
        UUID guid = UUID.randomUUID();

        try {
            // The image is saved before the QR code is built, so a failure in createQR still
            // leaves a file on disk until the scheduled cleanup removes it.
            service.saveImage(guid, image);
            byte[] qr = service.createQR(photoUrl, guid);
            return new ResponseEntity<>(qr, HttpStatus.OK);
        } catch (IOException | WriterException e) {
            // The exception message is sent to the client as the response body.
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

}
