package standin;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** Starts the stand-in host for a product on a free port with the sample host data, and talks HTTP to it. */
public class RunningHost implements AutoCloseable {
    public final StandInHost standIn;
    public final Host host;
    public final String baseUrl;
    public final Path home;
    /**
     * One client with a cookie manager, so cookies set by one response go out with later requests.
     * Built without a redirect policy, it does not follow redirects, and callers see 302
     * responses.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public RunningHost(String product) throws Exception {
        // A new temporary folder each time, so the host always starts from the sample data.
        this(product, Files.createTempDirectory("standin-test-" + product));
    }

    /** Starts the host on the given working folder; on one a closed host used, it starts again on what that one stored. */
    public RunningHost(String product, Path home) throws Exception {
        this.home = home;
        Path data = home.resolve("host.json");
        if (!Files.exists(data)) {
            Files.copy(Path.of("stubs/sample-host.json"), data);
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        standIn = StandInHost.start(product, port, data, home);
        host = standIn.host();
        baseUrl = "http://127.0.0.1:" + port;
    }

    public String rest(String path) {
        // With restPath "/p" and restVersion "1", rest("/config/x") gives "/rest/p/1/config/x".
        return "/rest" + standIn.descriptor().restPath() + "/" + standIn.descriptor().restVersion() + path;
    }

    public HttpResponse<String> send(String method, String path, String user, String json) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        if (user != null) {
            // A user missing from the host data is still sent, with the password "wrong". A null
            // user sends no Authorization header, and a null json sends no body and no
            // Content-Type.
            String password = host.data.user(user).map(u -> u.password).orElse("wrong");
            builder.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String user) throws IOException, InterruptedException {
        return send("GET", path, user, null);
    }

    /**
     * Adds nothing, so the caller must set any auth and content headers.
     */
    public HttpResponse<String> sendRaw(HttpRequest request) throws IOException, InterruptedException {
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        standIn.stop();
    }
}
