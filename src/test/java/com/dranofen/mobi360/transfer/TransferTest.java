/*
 * Robolectric tests that drive the app's HTTP server over real sockets, playing the other phones
 * with JDK HttpServer instances on loopback. Requests go out as base64 text bodies and answers
 * come back base64 too. OtherPhone decodes each body it receives and logs it with its path in got,
 * and the receiver registered in setUp logs each local broadcast in broadcasts. setUp starts the
 * app's server before any request. tearDown stops every OtherPhone server before
 * TestSupport.reset. DownloadService is not run by the framework: runStartedService takes the
 * intent the app started and runs the service itself. Asynchronous effects are awaited with
 * TestSupport.waitFor, not asserted right away.
 */
package com.dranofen.mobi360.transfer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.PhoneRelicateSelectionActivity;
import com.dranofen.mobi360.activity.RecordActivity;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.services.DownloadService;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transfer between phones (issue 4): the app's server on 8080, its peers, downloads and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Base URL of the app's own server, which setUp starts. Tests posing as another phone send
     * their requests here.
     */
    private static final String SELF = "http://10.77.0.2:8080";

    private Application app;
    /**
     * Synchronized because the receiver adds entries while waitFor lambdas call contains on the
     * test thread.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each OtherPhone adds itself here, so that tearDown can stop its server.
     */
    private final List<OtherPhone> phones = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.activate();
        app = RuntimeEnvironment.getApplication();
        // Free space on the phone's storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // The played phones address this phone by the id "self-id".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "self-id");
        AppController.instance.startServer();
        // Both actions go to one receiver. Each entry is "action extra", so an action with no
        // file-path extra is logged with "null".
        IntentFilter filter = new IntentFilter("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
        filter.addAction("com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED");
        AppController.localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("com.dranofen.mobi360.activity.extra_string_file_path"));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        for (OtherPhone phone : phones) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            phone.server.stop(0);
        }
        TestSupport.reset();
    }

    // ---- helpers ----

    private static File randomFile(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        // The Random is seeded with the size, so two files of the same size get the same bytes,
        // and each run produces the same content.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        // The MIME decoder and trim accept answers that contain line breaks or a trailing newline.
        return new String(Base64.getMimeDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }

    /** A request as another phone sends it: the body as text/plain (or the given type). */
    private static String call(String method, String url, String type, byte[] body) throws Exception {
        // getInputStream throws for HTTP statuses of 400 and above. Routes whose error status is
        // asserted must therefore answer HTTP 200 and put the status inside the JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        // A body and its Content-Type are sent only when body is non-null. GET calls pass null for
        // both.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(String path, String body) throws Exception {
        return call("POST", SELF + path, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Another phone of the group, played by the test: keeps what it is sent (base64 bodies decoded). */
    private class OtherPhone {
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        final com.sun.net.httpserver.HttpServer server;
        final String id;

        OtherPhone(String id, String answer) throws Exception {
            this.id = id;
            // Port 0 takes any free port. peer() and joinBody read the real port back from the
            // server address.
            server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // An empty body is logged as the URI with a trailing space. A non-empty body must
                // be base64, or decoding throws inside the handler.
                got.add(exchange.getRequestURI() + " " + (body.isEmpty() ? "" : unb64(body)));
                // Every request gets the same fixed answer with HTTP 200, whatever its path.
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            server.start();
            phones.add(this);
        }

        Peer peer() {
            // The phone's id is passed as both of the last two Peer arguments.
            return new Peer("127.0.0.1", server.getAddress().getPort(), id, id);
        }

        String joinBody() {
            // The JSON that the app's add route reads from a joining phone, base64-encoded as the
            // other phones send it.
            return b64("{\"name\":\"" + id + "\",\"ip\":\"127.0.0.1\",\"port\":" + server.getAddress().getPort()
                    + ",\"id\":\"" + id + "\"}");
        }

        boolean got(String part) {
            // Iterating a synchronized list is not itself synchronized, so the list is copied
            // before streaming.
            return new ArrayList<>(got).stream().anyMatch(s -> s.contains(part));
        }
    }

    private static final String OK = "{\"status\":200,\"message\":\"OK\"}";

    private TransferRecord record(int direction) {
        // Returns the first record with that direction, or null. The tests treat 0 as the sent
        // record and 1 as the received one, so wait conditions check for null first.
        for (TransferRecord r : RecordDatabase.getInstance().listRecords()) {
            if (r.direction == direction) {
                return r;
            }
        }
        return null;
    }

    /** Plays Android: runs the DownloadService that the app asked for, on the service's own worker thread. */
    private void runStartedService() throws Exception {
        // The app may start the service from another thread. peek waits without consuming it, then
        // getNextStartedService takes the intent, so each later run needs a new start.
        TestSupport.waitFor("DownloadService started", 10000, () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, using the intent the
        // app sent.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row each time. Each row adds two
            // texts, name then size.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.history_item_file_name_tv, R.id.history_item_file_size_tv}) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return texts;
    }

    // ---- jobs ----

    /** Jobs 3, 4 and 5: the app sends two files to itself as peer; both land on storage and show in the history. */
    @Test
    public void theAppSendsRealFilesToItselfAsPeer() throws Exception {
        // 300 × 1024 = 307200 bytes plus the 2000-byte card gives 309200 bytes, which the history
        // shows as 301.95 KB.
        File song = randomFile(app.getExternalFilesDir(null), "song.mp3", 300 * 1024);
        File card = randomFile(app.getExternalFilesDir(null), "friends.vcf", 2000);
        // The local device is added as a peer, so the send goes to the app's own server and that
        // server also receives.
        PeerManager.getInstance().addPeer(Peer.fromLocalDevice(), false);

        PeerManager.getInstance().sendFilesToPeers(new PeerInfo(song.getAbsolutePath(), "music"),
                new PeerInfo(card.getAbsolutePath(), "contact"));
        runStartedService();
        // Waits until both the record and its second item have status 0, meaning the contact card
        // is done as well.
        TestSupport.waitFor("the received record completed", 20000,
                () -> record(1) != null && record(1).status == 0 && record(1).items.get(1).status == 0);

        assertEquals(song.getAbsolutePath(), record(0).items.get(0).path);
        // Received files are stored under the external storage root, in a folder named by the type
        // given when sending.
        File root = new File(Environment.getExternalStorageDirectory(), "Mobi360");
        File storedSong = new File(root, "music/song.mp3");
        File storedCard = new File(root, "contact/friends.vcf");
        assertEquals(storedSong.getAbsolutePath(), record(1).items.get(0).path);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(storedSong.toPath()));
        assertArrayEquals(Files.readAllBytes(card.toPath()), Files.readAllBytes(storedCard.toPath()));
        // The received-bytes counter must equal the sum of both file sizes.
        assertEquals(song.length() + card.length(), TransferStats.getReceivedBytes());
        TestSupport.waitFor("contacts broadcast", 2000, () -> broadcasts.contains(
                "com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED " + storedCard.getAbsolutePath()));

        RecordActivity history = Robolectric.buildActivity(RecordActivity.class).setup().get();
        List<String> rows = rowTexts((ListView) history.findViewById(R.id.history_listview));
        // Received record first (newest), each showing its current file and its size.
        assertEquals("[friends.vcf, 301.95 KB/301.95 KB, song.mp3, 301.95 KB/301.95 KB]", rows.toString());
    }

    /** Job 1: two phones join the app's group; the app keeps both, answers with its list and tells the others. */
    @Test
    public void phonesJoinTheAppsGroup() throws Exception {
        OtherPhone a = new OtherPhone("phone-a", OK);
        OtherPhone b = new OtherPhone("phone-b", OK);

        String answerA = unb64(post("/api/v1/peer/add.json", a.joinBody()));
        // B joins after A, so the answer to B can already list A.
        String answerB = unb64(post("/api/v1/peer/add.json", b.joinBody()));

        assertTrue(answerA, answerA.contains("\"status\":200") && answerA.contains("\"id\":\"self-id\""));
        assertTrue(answerB, answerB.contains("\"id\":\"phone-a\""));
        assertEquals(2, PeerManager.getInstance().getPeers().size());
        // The app tells A of B through A's update route. Both the path and B's id must show up in
        // what A logged.
        TestSupport.waitFor("phone a told of phone b", 5000, () -> a.got("/api/v1/update.json") && a.got("phone-b"));
        // The peer-list change carries no file-path extra, hence "null".
        assertTrue(broadcasts.contains("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED null"));
        // A request the host can't read is refused in the form the joiner reads.
        assertTrue(unb64(post("/api/v1/peer/add.json", "x")).contains("\"status\":500"));

        // The app joins another phone's group as the exchange-phone screen does: that phone becomes its host.
        OtherPhone host = new OtherPhone("host", b64("{\"status\":200,\"name\":\"Host\",\"id\":\"host\",\"peers\":[]}"));
        // The intent carries the host's ip and port. The host answers every request with status
        // 200 and an empty peer list.
        Robolectric.buildActivity(PhoneRelicateSelectionActivity.class, new Intent()
                .putExtra("ip", "127.0.0.1").putExtra("port", host.server.getAddress().getPort())).setup();
        TestSupport.waitFor("host set", 5000, () -> PeerManager.getInstance().getHost() != null
                && "host".equals(PeerManager.getInstance().getHost().getId()));
        // The host must have received an add request carrying this phone's id.
        assertTrue(host.got("/api/v1/peer/add.json") && host.got("\"id\":\"self-id\""));
    }

    /** Job 2: a guest leaves the app's group, the app ends its group, and the app as guest follows its host. */
    @Test
    public void phonesLeaveTheGroup() throws Exception {
        OtherPhone a = new OtherPhone("phone-a", OK);
        OtherPhone b = new OtherPhone("phone-b", OK);
        PeerManager peers = PeerManager.getInstance();
        peers.addPeer(a.peer(), false);
        peers.addPeer(b.peer(), false);

        // Removal is a GET with the peer id in the query.
        assertTrue(call("GET", SELF + "/api/v1/peer/remove.json?id=phone-a", null, null).contains("\"status\":200"));
        // Phone A is gone at once, and B is told of the change afterwards.
        assertFalse(peers.getPeers().containsKey("phone-a"));
        TestSupport.waitFor("phone b told", 5000, () -> b.got("/api/v1/update.json"));

        peers.sendGroupDown();
        // Ending the group sends status 700 to the peers' update route.
        TestSupport.waitFor("group down sent", 5000, () -> b.got("/api/v1/update.json {\"status\":700}"));

        // The app as a guest: it leaves its host, and follows when the host ends the group.
        OtherPhone host = new OtherPhone("host", OK);
        peers.setHost(host.peer());
        // The test then expects the host to receive a remove request that carries this phone's id.
        Peer.fromLocalDevice().removePeer(null);
        TestSupport.waitFor("host told", 5000, () -> host.got("/api/v1/peer/remove.json?id=self-id"));
        // Plays the host ending its group, by posting status 700 to the app's update route.
        assertTrue(post("/api/v1/update.json", b64("{\"status\":700}")).contains("\"status\":200"));
        TestSupport.waitFor("group left", 2000, () -> peers.getHost() == null && peers.getPeers().isEmpty());
    }

    /** Job 4's guard: files offered by a phone that is not a peer are refused with 403 and nothing is fetched. */
    @Test
    public void aSenderThatIsNotAPeerGets403() throws Exception {
        // "stranger" was never added as a peer.
        String offer = b64("{\"sender\":\"stranger\",\"total_size\":1,\"files\":[{\"file_path\":"
                + "\"http://127.0.0.1:8080/api/v1/download.json?filepath=%2Fa.jpg\",\"type\":\"image\"}]}");
        assertTrue(post("/api/v1/sendfile.json", offer).contains("\"status\":403"));
        // No service start and no record show that nothing was fetched.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(RecordDatabase.getInstance().listRecords().isEmpty());
    }

    /** A phone's offer whose download fails (its server is down) is marked for retry; "retry all" fetches it once it is back. */
    @Test
    public void aFailedDownloadIsRequeuedByRetryAll() throws Exception {
        File photo = randomFile(app.getExternalFilesDir(null), "photo.jpg", 5000);
        PeerManager.getInstance().addPeer(new Peer("127.0.0.1", 8080, "phone-a", "phone-a"), false);
        // Phone a offers from its own address, 127.0.0.1.
        call("POST", "http://127.0.0.1:8080/api/v1/sendfile.json", "text/plain", b64("{\"sender\":\"phone-a\",\"total_size\":5000,\"files\":[{\"file_path\":"
                + "\"http://127.0.0.1:8080/api/v1/download.json?filepath=" + photo.getAbsolutePath() + "\",\"type\":\"image\"}]}").getBytes(StandardCharsets.UTF_8));
        AppController.instance.stopServer();   // phone a's server (the app's own, reached at 127.0.0.1) goes away
        runStartedService();
        // Status 1 marks the received record as failed.
        TestSupport.waitFor("the received record failed", 20000, () -> record(1) != null && record(1).status == 1);
        File stored = new File(Environment.getExternalStorageDirectory(), "Mobi360/image/photo.jpg");
        assertFalse(stored.exists());

        // The server is back before "retry all" is clicked, so the retried download can reach it.
        AppController.instance.startServer();
        RecordActivity history = Robolectric.buildActivity(RecordActivity.class).setup().get();
        View retryAll = history.findViewById(R.id.tv_retry_all);
        assertEquals(View.VISIBLE, retryAll.getVisibility());
        retryAll.performClick();
        runStartedService();
        TestSupport.waitFor("the retried record completed", 20000, () -> record(1).status == 0 && stored.exists());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
        // Once nothing has failed, the retry-all button and the row's retry view are both hidden.
        TestSupport.waitFor("retry all hidden", 2000, () -> retryAll.getVisibility() == View.GONE);
        ListView list = (ListView) history.findViewById(R.id.history_listview);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.history_item_tv_retry).getVisibility());
    }

    /** Job 5: records outlive the app (the SnappyDB stand-in on disk), and RecordDatabase.reset clears them. */
    @Test
    public void recordsPersistAcrossRestartsUntilReset() throws Exception {
        TransferRecord record = new TransferRecord();
        // fileName holds a value to compare against after the reopen.
        record.fileName = "phone-a";
        record.items = new ArrayList<>();
        RecordDatabase.getInstance().saveRecord(record);

        TestSupport.reset();   // the process ends: the singletons go, the store's files stay
        List<TransferRecord> reopened = RecordDatabase.getInstance().listRecords();
        assertEquals(1, reopened.size());
        assertEquals(record.getKey(), reopened.get(0).getKey());
        assertEquals("phone-a", reopened.get(0).fileName);

        // After reset the store is empty but still takes new records.
        RecordDatabase.getInstance().reset();
        assertTrue(RecordDatabase.getInstance().listRecords().isEmpty());
        RecordDatabase.getInstance().saveRecord(record);
        assertEquals(1, RecordDatabase.getInstance().listRecords().size());
    }

    /** Job 6: "/", device_info and command answer as their code says. */
    @Test
    public void otherRoutesAnswer() throws Exception {
        assertEquals("Hello from Android HTTP server", call("GET", SELF + "/", null, null));
        // A missing file gives status 404 inside the JSON, with HTTP 200.
        assertTrue(call("GET", SELF + "/api/v1/download.json?filepath=%2Fnone.jpg", null, null).contains("\"status\":404"));

        AppController.deviceSettings.setValue("string_device_name", "Kitchen phone");
        // device_info reports the name stored under string_device_name.
        assertTrue(call("GET", SELF + "/api/v1/device_info.json", null, null).contains("\"name\":\"Kitchen phone\""));

        // A command the server does not know gets status 404.
        assertTrue(call("POST", SELF + "/api/v1/command.json", "application/json",
                "{\"command\":\"nothing\"}".getBytes(StandardCharsets.UTF_8)).contains("\"status\":404"));
    }

    /** Each upload answers the size of its own file, which lands in storage. */
    @Test
    public void eachUploadAnswersItsOwnSize() throws Exception {
        // The second upload is smaller than the first. If bytes from the 3000-byte upload were
        // left at the end of temp.tmp, the 1234-byte comparison would fail.
        for (int size : new int[]{3000, 1234}) {
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            // A hand-built multipart body with boundary XyZ and one file part.
            String head = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("File size: " + size + " uploaded.", call("POST", SELF + "/api/v1/upload.json",
                    "multipart/form-data; boundary=XyZ", body.toByteArray()));
            assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "temp.tmp").toPath()));
        }
    }

    /** Sending files that together pass 2 GiB, such as large videos: the sent record keeps their real total size. */
    @Test
    public void aSentRecordKeepsATotalSizeOverTwoGigabytes() throws Exception {
        // 1536 MiB each, so two files make 3 GiB = 3221225472 bytes, past Integer.MAX_VALUE
        // (2147483647). An int total would overflow.
        long big = 1536L * 1024 * 1024;
        List<PeerInfo> videos = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            File video = new File(app.getExternalFilesDir(null), name);
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(video, "rw")) {
                file.setLength(big);   // sparse: no disk space taken
            }
            videos.add(new PeerInfo(video.getAbsolutePath(), "video"));
        }
        PeerManager.getInstance().addPeer(new OtherPhone("phone-a", OK).peer(), false);

        PeerManager.getInstance().sendFilesToPeers(videos.toArray(new PeerInfo[0]));
        // Checked right after the send returns, so the sent record must already be saved by then.
        assertEquals(2 * big, record(0).totalSize);
    }

    /** Updating a stored record reports success, and the new values are stored. */
    @Test
    public void updatingAStoredRecordReportsSuccess() throws Exception {
        TransferRecord record = new TransferRecord();
        record.items = new ArrayList<>();
        RecordDatabase.getInstance().saveRecord(record);
        // The change is made after the save, so reading the record back shows whether updateRecord
        // stored it.
        record.status = 1;
        assertTrue(RecordDatabase.getInstance().updateRecord(record));
        assertEquals(1, RecordDatabase.getInstance().getRecord(record.getKey()).status);
    }
}
