/*
 * Runs the app's API services and plain OkHttp downloads against a ContentServer started for each
 * test on a free loopback port. Before each test a temporary content folder is filled with sample
 * files, the server is started on it with the key file from stubs/server, and the ApiClient.SERVER
 * system property is pointed at its address. After each test the server stops and the property is
 * cleared, so no test sees another's server or files. Each test reads a service's Observable
 * synchronously with blockingFirst and compares the result with the sample content, or checks the
 * toast that ErrorHandler shows when a call fails.
 */
package app.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.util.ByteEncoder;

import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.model.CloudVideo;
import com.dorvevex.missyou.model.DocumentInfo;
import com.dorvevex.missyou.model.PackageInfo;
import com.dorvevex.missyou.model.TemplateSource;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.Observable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import net.gardanex.ErrorHandler;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

/** The app's API layer against the stand-in server (stubs/server) on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * A new folder for each test, deleted afterwards, so a test that renames or deletes sample
     * files leaves the next test's content untouched.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The folder the server reads; tests compare downloads with its files or change it while the
     * server runs.
     */
    private File content;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        content = temp.newFolder("content");
        ContentServer.sample(content);
        // Port 0 lets the system choose a free port, and the port actually bound is read back from
        // the server's address on the next line.
        server = ContentServer.start(content, 0, new File("stubs/server/private_key.der"));
        // The tests rely on ApiClient reading this property to reach the local server, so it must
        // be set before the first service call.
        System.setProperty(ApiClient.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Stop delay 0 ends the server at once, and clearing the property keeps a later test from
        // aiming at a stopped server.
        server.stop(0);
        System.clearProperty(ApiClient.SERVER);
    }

    /**
     * Builds a JSON request body from a literal string, the form every service call here takes.
     */
    private static RequestBody json(String text) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text);
    }

    @Test
    public void fetchesTemplateList() throws Exception {
        // blockingFirst waits for the Observable's first emission, so the test runs synchronously;
        // data unwraps the response envelope.
        List<TemplateSource> templates = ApiClient.getApiService().getTemplates(json("{\"platform\":\"android\"}")).blockingFirst().data;
        assertEquals(1, templates.size());
        assertEquals("Stars", templates.get(0).name_en);
        assertEquals("index.html", templates.get(0).gateway);
        // The template's path is a full URL, downloaded directly to check the server returns a zip
        // as long as the sample file.
        Response zip = new OkHttpClient().newCall(new Request.Builder().url(templates.get(0).path).build()).execute();
        assertEquals(new File(content, "templates/1-1-Stars.zip").length(), zip.body().bytes().length);
    }

    @Test
    public void fetchesCategoriesWithTokenAndPagesOfVideos() throws Exception {
        // The categories call returns the raw body as a string, parsed here; its data holds a
        // non-empty session token and the list of types.
        JSONObject data = new JSONObject(ApiClient.getApiService().fetchCategories(json("{\"deivceid\":\"\"}")).blockingFirst()).getJSONObject("data");
        assertTrue(data.getString("token").length() > 0);
        assertEquals("Nature", data.getJSONArray("types").getJSONObject(0).getString("name"));
        // MediaCloudListFragment starts at page 1 and adds the item count: 1, 19, ...
        List<CloudVideo> first = ApiClient.getApiService().fetchVideos(json("{\"type\":1,\"page\":1,\"pagecount\":18}")).blockingFirst().data;
        // The page field is an item offset, not a page number: offset 1 returns 18 videos starting
        // at id 1, and offset 19 returns the last 2 starting at id 19.
        List<CloudVideo> second = ApiClient.getApiService().fetchVideos(json("{\"type\":1,\"page\":19,\"pagecount\":18}")).blockingFirst().data;
        assertEquals(18, first.size());
        assertEquals(1, first.get(0).id);
        assertEquals(2, second.size());
        assertEquals(19, second.get(0).id);
    }

    @Test
    public void logsRequestsWithoutBodies() throws Exception {
        // okhttp's logger on a plain JVM
        List<String> logged = new ArrayList<>();
        // Collects the messages okhttp writes through java.util.logging, so the test can see what
        // the client's logger prints.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        String token;
        try {
            token = new JSONObject(ApiClient.getApiService().fetchCategories(json("{\"deivceid\":\"\"}")).blockingFirst())
                    .getJSONObject("data").getString("token");
        } finally {
            // Removed in finally so the handler does not stay attached to okhttp's logger if the
            // call throws.
            Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);
        }
        // The response status line must appear, which shows logging is switched on at all.
        assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.startsWith("<-- 200")));
        // Neither the returned token nor a request body field name may appear, so bodies are not
        // logged.
        assertFalse(logged.toString(), logged.stream().anyMatch(line -> line.contains(token) || line.contains("deivceid")));
    }

    /**
     * Posts a video request as the app does: the plain text, a token and a video id joined by a
     * dash, is RSA-encrypted with the app's public key, encoded with ByteEncoder and sent as a
     * form together with the Android id.
     */
    private Response getVideo(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, App.publicKey);
        FormBody form = new FormBody.Builder().add("deviceid", App.instance.getAndroidId())
                .add("enstr", ByteEncoder.encode(cipher.doFinal(plain.getBytes("UTF-8")))).build();
        // serverUrl maps the fixed https address onto the local server's address.
        Request request = new Request.Builder().method("POST", form)
                .url(ApiClient.serverUrl("https://www.cloud-video.example/api/service/app/getvideo")).build();
        // as MediaCloudPreviewActivity.requestVideo: the body reports its progress
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            return response.newBuilder().body(new ProgressResponseBody(response.body(),
                    (bytes, length, done) -> progress = bytes + "/" + length + (done ? " done" : ""), 0)).build();
        }).build();
        return client.newCall(request).execute();
    }

    /**
     * Last progress report from the getVideo callback; each report overwrites the previous one.
     */
    private String progress;

    @Test
    public void downloadsVideoWithEncryptedToken() throws Exception {
        // The token is requested with this device's Android id, the same id getVideo sends with
        // the download.
        String token = new JSONObject(ApiClient.getApiService().fetchCategories(json("{\"deivceid\":\"" + App.instance.getAndroidId() + "\"}"))
                .blockingFirst()).getJSONObject("data").getString("token");
        Response video = getVideo(token + "-21");
        assertEquals(200, video.code());
        assertEquals(new File(content, "videos/2-City/21-8-Street.mp4").length(), video.body().contentLength());
        assertEquals(video.body().contentLength(), video.body().bytes().length);
        // The last report shows the whole 32768-byte body read through the progress wrapper and
        // marked done.
        assertEquals("32768/32768 done", progress);
        // A successful download answers with a new token in the token header, unlike the one just
        // used.
        assertNotEquals(token, video.header("token"));
        // the used token is spent; a wrong id is refused too
        assertEquals(403, getVideo(token + "-21").code());
        assertEquals(403, getVideo(video.header("token") + "-99").code());
        // After the refusal for id 99 the same new token still downloads id 1, so a refused
        // request does not spend it.
        assertEquals(200, getVideo(video.header("token") + "-1").code());
    }

    @Test
    public void checksAppVersionChosenByFolder() throws Exception {
        RequestBody body = json("{\"platform\":4,\"packagename\":\"com.dorvevex.missyou\"}");
        assertEquals(1004, ApiClient.getPackageService().checkAppUpdate(body).blockingFirst().data.version);
        // The reported version follows the apk file name in the app folder: after renaming
        // 1004.apk to 1005.apk the same request reports 1005 without a server restart.
        Files.move(new File(content, "app/1004.apk").toPath(), new File(content, "app/1005.apk").toPath());
        PackageInfo update = ApiClient.getPackageService().checkAppUpdate(body).blockingFirst().data;
        assertEquals(1005, update.version);
        // The update path is relative, joined to a fixed host and then rewritten onto the local
        // server.
        String url = ApiClient.serverUrl("https://www.app-host.example/" + update.path);
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());
    }

    @Test
    public void listsFirmware() throws Exception {
        // type 1 and platform 1 select the firmware list, which holds one package of version 2
        // whose file is 4096 bytes.
        List<PackageInfo> packages = ApiClient.getPackageService().getPackages(json("{\"type\":1,\"platform\":1}")).blockingFirst().data;
        assertEquals(1, packages.size());
        assertEquals(1, packages.get(0).type);
        assertEquals(2, packages.get(0).version);
        String url = ApiClient.serverUrl("https://www.vendor.example" + "/" + packages.get(0).path);
        assertEquals(4096, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes().length);
    }

    @Test
    public void getsHelpDocumentInfo() {
        DocumentInfo document = ApiClient.getApiService().getDocument(json("{\"platform\":2,\"packagename\":\"com.dorvevex.f20ad\"}")).blockingFirst().data;
        assertEquals(1, document.version);
        // Only the path's ending is checked, since its start carries the local server's address.
        assertTrue(document.path.endsWith("/files/help/1.pdf"));
    }

    /**
     * Subscribes with ErrorHandler and polls up to 500 times, 10 ms apart, idling the main looper
     * each round so a toast posted there gets shown; about 5 seconds in all, and null if no toast
     * appears.
     */
    private static String errorToast(Observable<?> call) throws InterruptedException {
        // Cleared first so a toast from an earlier call cannot be returned.
        ShadowToast.reset();
        call.subscribe(r -> { }, new ErrorHandler());
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusedOrUnreachableServerShowsErrorHandlerMessage() throws Exception {
        // With the only apk deleted the server has nothing to offer, and unwrapResponse turns that
        // reply into an error whose message becomes the toast.
        new File(content, "app/1004.apk").delete();
        RequestBody body = json("{\"platform\":4,\"packagename\":\"com.dorvevex.missyou\"}");
        assertEquals("Nothing on the server for obtainapplication",
                errorToast(ApiClient.getPackageService().checkAppUpdate(body).compose(AppUtils::unwrapResponse)));
        // With the server stopped the connection fails, and the toast is the generic
        // request-failed string instead of a server message.
        server.stop(0);
        assertEquals(App.instance.getString(com.dorvevex.missyou.R.string.all_toast_request_failed),
                errorToast(ApiClient.getPackageService().checkAppUpdate(body).compose(AppUtils::unwrapResponse)));
    }
}
