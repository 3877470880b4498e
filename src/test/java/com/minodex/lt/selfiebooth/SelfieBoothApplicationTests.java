/*
 * Spring Boot integration tests drive the booth through MockMvc and through the service bean
 * directly. A posted PNG must come back as a QR code whose text is the photo URL plus a fresh
 * UUID, and the image must then be stored as a JPEG that can be fetched again. Other tests decode
 * QR codes made in parallel, check that bad uploads and unknown ids are refused, and check that
 * the cleanup job runs at the configured rate without deleting a just-saved image. Every image a
 * test writes is recorded and deleted after that test.
 */
package com.minodex.lt.selfiebooth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minodex.lt.selfiebooth.services.SelfieBoothService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.config.TaskExecutionOutcome;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Shortening the removal interval to 100 ms lets the cleanup job run many times within the
 * five-second wait in the cleanup test.
 */
@SpringBootTest(properties = "selfie-booth.photo-removal-interval=100")
@AutoConfigureMockMvc
class SelfieBoothApplicationTests {

    /**
     * The QR text must be this prefix followed by the UUID, so cutting off its length leaves only
     * the id.
     */
    private static final String PHOTO_URL = "https://booth.example/photo?id=";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private SelfieBoothService service;

    /**
     * Filled by savedImage and emptied onto disk deletes after each test, so images do not pile up
     * across runs.
     */
    private final List<File> written = new ArrayList<>();

    @AfterEach
    void removeWrittenFiles() {
        written.forEach(File::delete);
    }

    /**
     * A small 8x8 image with one set pixel is enough to be a valid PNG, and its width of 8 is
     * checked again after conversion to JPEG.
     */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 3, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static MockHttpServletRequestBuilder postToQR(byte[] body, String photoUrl) {
        return post("/api/selfiebooth/generate-qr").contentType(MediaType.IMAGE_PNG).header("Photo-Url", photoUrl).content(body);
    }

    /**
     * Registers the file for deletion before any assertion reads it, so it is removed even when
     * that assertion fails.
     */
    private File savedImage(String uuid) {
        File file = new File("TempImages", uuid + ".jpg");
        written.add(file);
        return file;
    }

    @Test
    void postedPngIsSavedAsJpegAndQrCodeLinksToIt() throws Exception {
        // The response body is the QR code itself, read back as a PNG.
        byte[] qr = mvc.perform(postToQR(png(), PHOTO_URL))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.IMAGE_PNG))
                .andReturn().getResponse().getContentAsByteArray();
        BufferedImage qrImage = ImageIO.read(new ByteArrayInputStream(qr));
        assertThat(qrImage.getWidth()).isEqualTo(256);
        assertThat(qrImage.getHeight()).isEqualTo(256);
        String link = decode(qrImage);
        assertThat(link).startsWith(PHOTO_URL);
        // UUID.fromString throws if the text after the prefix is not a UUID, which fails the test
        // before the file lookup.
        String uuid = UUID.fromString(link.substring(PHOTO_URL.length())).toString();

        File jpeg = savedImage(uuid);
        byte[] jpegBytes = Files.readAllBytes(jpeg.toPath());
        // Every JPEG file starts with the bytes FF D8, so this proves the PNG was re-encoded
        // rather than copied.
        assertThat(jpegBytes).startsWith((byte) 0xFF, (byte) 0xD8);
        assertThat(ImageIO.read(jpeg).getWidth()).isEqualTo(8);
        mvc.perform(get("/api/selfiebooth/images/" + uuid + ".jpg"))
                .andExpect(status().isOk())
                .andExpect(content().bytes(jpegBytes));
        assertThat(service.imageExists(uuid)).isTrue();
        assertThat(service.imageExists(UUID.randomUUID().toString())).isFalse();
    }

    /**
     * The PURE_BARCODE hint lets ZXing read an unrotated, uncropped code image without searching
     * for it.
     */
    private static String decode(BufferedImage qrImage) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(qrImage)));
        return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    void qrCodesMadeAtTheSameTimeEachLinkToTheirOwnImage() throws Exception {
        // Forty calls on four threads overlap; each checks its own UUID, so any state shared
        // between calls would show as a mismatched link.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> calls = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            calls.add(pool.submit(() -> {
                UUID guid = UUID.randomUUID();
                byte[] qr = service.createQR(PHOTO_URL, guid);
                assertThat(decode(ImageIO.read(new ByteArrayInputStream(qr)))).isEqualTo(PHOTO_URL + guid);
                return null;
            }));
        }
        pool.shutdown();
        for (Future<?> call : calls) {
            // get waits for the call and rethrows its failed assertion inside an
            // ExecutionException, which fails the test.
            call.get();
        }
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        // Both bad uploads are answered with 409 Conflict and a fixed message.
        mvc.perform(postToQR("not an image".getBytes(), PHOTO_URL))
                .andExpect(status().isConflict())
                .andExpect(content().string("This is not a .png"));
        mvc.perform(postToQR(png(), ""))
                .andExpect(status().isConflict())
                .andExpect(content().string("There is no photo URL, check Unity."));
        // A malformed id and a well-formed but unknown UUID must both give 404.
        mvc.perform(get("/api/selfiebooth/images/not-a-uuid.jpg")).andExpect(status().isNotFound());
        mvc.perform(get("/api/selfiebooth/images/" + UUID.randomUUID() + ".jpg")).andExpect(status().isNotFound());
    }

    @Test
    void cleanupRunsAtTheConfiguredIntervalAndKeepsFreshImages(@Autowired ScheduledTaskHolder scheduler,
            @Value("${selfie-booth.photo-removal-interval}") long interval) throws Exception {
        // The job is found by its method name at the end of the task's description; orElseThrow
        // fails the test if it was never scheduled.
        ScheduledTask cleanup = scheduler.getScheduledTasks().stream()
                .filter(task -> task.toString().endsWith(".removeOldImages"))
                .findFirst().orElseThrow();
        assertThat(((FixedRateTask) cleanup.getTask()).getIntervalDuration()).isEqualTo(Duration.ofMillis(interval));

        UUID uuid = UUID.randomUUID();
        service.saveImage(uuid, png());
        File image = savedImage(uuid.toString());
        Instant savedAt = Instant.now();
        // Waits for a successful cleanup run that started after the save, so the following check
        // shows that a fresh image survives a real pass.
        await().atMost(Duration.ofSeconds(5)).until(() -> {
            TaskExecutionOutcome lastRun = cleanup.getTask().getLastExecutionOutcome();
            return lastRun.status() == TaskExecutionOutcome.Status.SUCCESS && lastRun.executionTime().isAfter(savedAt);
        });
        assertThat(image).exists();
    }

}
