/*
 * Runs the file helpers against the device: listing, chunked reading, downloading and chunked
 * uploading. All tests but the last share one logged-in JmpProtocolClient, opened before all tests
 * and closed after them. Each test either writes its fixture bytes straight into
 * StandInDevice.folder() or reads the results back from there, and compares them byte for byte
 * with what the helper gave or sent. Progress collects the percentages and error texts a helper
 * reports, so tests can check how many events came and in what order. The last test talks to its
 * own local socket, which answers only the first chunk of an upload.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

import static com.lanlarex.StandInDevice.HOST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlarex.StandInDevice;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class FileHelpersTest {

    private static JmpProtocolClient _client;

    @BeforeAll
    static void connect() throws Exception {
        _client = StandInDevice.loggedIn(new JmpProtocolClient(HOST, StandInDevice.get().getJsonPort()));
    }

    @AfterAll
    static void close() throws Exception {
        _client.close();
    }

    /**
     * Writes a file of random bytes into the device's served folder.
     */
    static byte[] deviceFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so every run writes the same content
        // for the same size and a failing comparison can be reproduced.
        new Random(size).nextBytes(bytes);
        // Files.write creates or truncates the file, so leftovers of an earlier run never mix into
        // the new content.
        Files.write(StandInDevice.folder().resolve(name), bytes);
        return bytes;
    }

    /**
     * Records the progress percentages and error texts that a helper reports, taking the given
     * time over each percentage as a slow caller does.
     */
    static class Progress implements FileProgressListener {
        final List<Float> percents = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        /**
         * Milliseconds to sleep after recording each percentage; 0 gives a listener that returns
         * at once.
         */
        private final int _millis;

        Progress(int millis) {
            _millis = millis;
        }

        Progress() {
            this(0);
        }

        @Override
        public void fileProgressUpdated(FileProgressUpdatedEvent fileProgressUpdatedEvent) {
            percents.add(fileProgressUpdatedEvent.getPercent());
            try {
                Thread.sleep(_millis);
            } catch (InterruptedException ex) {
                // Thread.sleep clears the interrupt flag when it throws, so the flag is set again
                // here for the thread that called the listener to see.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void fileProgressError(FileProgressErrorEvent fileProgressErrorEvent) {
            errors.add(fileProgressErrorEvent.getError());
        }

        /**
         * Throws IndexOutOfBoundsException when no percentage came, which is why the tests check
         * the list's size or emptiness before calling it.
         */
        float last() {
            return percents.get(percents.size() - 1);
        }
    }

    @Test
    void listsAFolderAsOnTheDevice() throws Exception {
        Path readme = StandInDevice.folder().resolve("readme.txt");
        // A fixed modification time lets the listed timestamp be checked exactly.
        Files.setLastModifiedTime(readme, FileTime.fromMillis(1_700_000_000_000L));
        // toMap throws on a repeated name, so this also requires each entry to appear once;
        // folders are keyed with a trailing slash, as "logs/" below shows.
        Map<String, FileListing> files = new GetFileListingHelper(_client, "/").getFiles().stream()
                .collect(Collectors.toMap(FileListing::getName, Function.identity()));
        FileListing file = files.get("readme.txt");
        assertEquals(Files.size(readme), file.getSize());
        assertTrue(file.isFile());
        // The listing gives times only to the minute, so the expected value drops the seconds by
        // integer division: 1_700_000_000_000 / 60_000 is 28_333_333, and times 60_000 that is
        // 1_699_999_980_000, 20 seconds earlier.
        assertEquals(1_700_000_000_000L / 60_000 * 60_000, file.getTimestamp(), "to the minute");
        assertTrue(files.get("logs/").isDirectory());
    }

    @Test
    void readsTheDevicesEnglishDatesInAnyDefaultLocale() throws Exception {
        Files.setLastModifiedTime(StandInDevice.folder().resolve("logs/boot.log"), FileTime.fromMillis(1_700_000_000_000L));
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide; under Chinese, the device's English month names would
        // not parse with a default-locale parser, so passing here shows the helper parses in
        // English.
        Locale.setDefault(Locale.CHINESE);
        try {
            // get(0) takes boot.log to be the first entry of /logs, as the name check below
            // requires.
            FileListing file = new GetFileListingHelper(_client, "/logs").getFiles().get(0);
            assertEquals("boot.log", file.getName());
            assertEquals(1_700_000_000_000L / 60_000 * 60_000, file.getTimestamp());
        } finally {
            // Restored in finally so that a failure here does not leave later tests running under
            // the Chinese locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    void readsAFileInChunks() throws Exception {
        byte[] bytes = deviceFile("chunks.bin", 5000);
        Progress progress = new Progress();
        // 5000 bytes in 1024-byte chunks take five reads, four full ones and one of 904 bytes;
        // with an opening 0 % event, that makes the six percentages expected below.
        ReadFileHelper reader = new ReadFileHelper(_client, "/chunks.bin").setChunkSize(1024);
        reader.addFileProgressListener(progress);
        assertArrayEquals(bytes, reader.getContents());
        assertEquals(6, progress.percents.size(), "0, then one a chunk");
        assertEquals(100, progress.last());
    }

    @Test
    void readingAMissingFileGivesNullAndAnError() throws Exception {
        Progress progress = new Progress();
        ReadFileHelper reader = new ReadFileHelper(_client, "/missing.bin");
        reader.addFileProgressListener(progress);
        assertNull(reader.getContents());
        assertTrue(reader.wasError());
        assertEquals(1, progress.errors.size());
    }

    @Test
    void downloadsAFileWithProgress() throws Exception {
        byte[] bytes = deviceFile("download.bin", 20000);
        Progress progress = new Progress();
        DownloadFileHelper downloader = new DownloadFileHelper(_client, "/download.bin");
        downloader.addFileProgressListener(progress);
        assertArrayEquals(bytes, downloader.getContents());
        // Checked first so that an empty list fails here as an assertion instead of inside last().
        assertFalse(progress.percents.isEmpty());
        assertEquals(100, progress.last());
    }

    @Test
    void downloadingAMissingFileGivesNullAndAnError() throws Exception {
        DownloadFileHelper downloader = new DownloadFileHelper(_client, "/missing.bin");
        assertNull(downloader.getContents());
        assertTrue(downloader.wasError());
    }

    /**
     * The timeout runs the test on its own thread, so a hang in putContents fails it after 30
     * seconds instead of blocking the run; three events at 200 ms each need far less.
     */
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void uploadsAFileInSeveralChunksWhileASlowListenerTakesTheProgress() throws Exception {
        byte[] bytes = new byte[40000];
        new Random(1).nextBytes(bytes);
        // Each progress event sleeps 200 ms, so the upload must keep its order and finish even
        // with a slow listener.
        Progress progress = new Progress(200);
        UploadFile upload = new UploadFile(_client, new ByteArrayInputStream(bytes), "/upload.bin");
        upload.addFileProgressListener(progress);
        assertTrue(upload.putContents());
        assertArrayEquals(bytes, Files.readAllBytes(StandInDevice.folder().resolve("upload.bin")));
        // No 0 % event opens an upload, unlike a read. The values match 16384-byte chunks with the
        // percentage rounded down: 16384 of 40000 is 40.96 %, 32768 is 81.92 %, and the last 7232
        // bytes reach 100.
        assertEquals(List.of(40f, 81f, 100f), progress.percents);
        assertTrue(progress.errors.isEmpty());
    }

    @Test
    void aRefusedUploadGivesFalseAndAnError() throws Exception {
        Progress bystander = new Progress();
        // This upload never runs. Its listener must stay empty while the other upload fails, so
        // error events go only to the listeners of the upload that failed.
        new UploadFile(_client, new ByteArrayInputStream(new byte[10]), "/bystander.bin").addFileProgressListener(bystander);
        Progress progress = new Progress();
        UploadFile upload = new UploadFile(_client, new ByteArrayInputStream(new byte[10]), "/no/such/folder.bin");
        upload.addFileProgressListener(progress);
        assertFalse(upload.putContents());
        assertFalse(progress.errors.isEmpty());
        assertTrue(bystander.errors.isEmpty(), "another upload's failure is not this one's");
    }

    @Test
    void anUploadEndsAtTheFirstRefusedChunk() throws Exception {
        Path folder = StandInDevice.folder().resolve("later");
        // This listener creates the missing folder on the first error, so file.bin can only exist
        // if putContents goes on sending after the refusal; 40000 bytes make sure there are later
        // chunks to send.
        Progress progress = new Progress() {
            @Override
            public void fileProgressError(FileProgressErrorEvent fileProgressErrorEvent) {
                super.fileProgressError(fileProgressErrorEvent);
                // the chunks after the refused one would be written
                folder.toFile().mkdir();
            }
        };
        UploadFile upload = new UploadFile(_client, new ByteArrayInputStream(new byte[40000]), "/later/file.bin");
        upload.addFileProgressListener(progress);
        assertFalse(upload.putContents());
        assertFalse(Files.exists(folder.resolve("file.bin")));
    }

    /**
     * A device that answers the first chunk only: the second waits out its two minutes.
     */
    @Test
    @Timeout(value = 200, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aChunkWithNoReplyFailsTheUpload() throws Exception {
        // Port 0 takes a free port on the loopback address, with a backlog of one for the single
        // client below.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            JmpProtocolClient client = new JmpProtocolClient(HOST, device.getLocalPort());
            // connect can return before accept runs, because the connection waits in the backlog
            // until accept takes it.
            client.connect();
            try (Socket socket = device.accept()) {
                // The fake device reads frames of the form [N,json]: it skips the left bracket,
                // builds N from the digits up to the comma, reads N bytes of JSON and skips the
                // right bracket. It loops until the socket closes and a read throws.
                new Thread(() -> {
                    try {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        while (true) {
                            in.readByte();
                            int length = 0;
                            for (byte b = in.readByte(); ',' != b; b = in.readByte()) {
                                length = length * 10 + b - '0';
                            }
                            byte[] json = new byte[length];
                            in.readFully(json);
                            in.readByte();
                            JSONObject request = new JSONObject(new String(json));
                            // Only a File Write without Append, the first chunk, gets a reply;
                            // later chunks are read and left unanswered.
                            if ("File Write".equals(request.getString("Message")) && !request.has("Append")) {
                                // The reply reports success with a size of 16384 and echoes the
                                // request's Meta, as MessageSession's replies do.
                                String reply = new JSONObject().put("Message", "File Write Response").put("Status", "Succeed")
                                        .put("Size", 16384).put("Meta", request.getJSONObject("Meta")).toString();
                                socket.getOutputStream().write(String.format("[%d,%s]", reply.length(), reply).getBytes());
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }).start();
                // 20000 bytes leave a second chunk that is never answered, so putContents must
                // give up and return false within the 200-second timeout.
                assertFalse(new UploadFile(client, new ByteArrayInputStream(new byte[20000]), "/unanswered.bin").putContents());
            }
            // The accepted socket was closed when its try block ended, which made the reader
            // thread's next read throw and end its loop.
            client.close();
        }
    }
}
