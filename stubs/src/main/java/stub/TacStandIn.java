/*
 * Stand-in for the TAC agent and the TAC server, which are other programs that this project does
 * not hold. It does none of their work: it prints what the bootstrapper passed it and answers the
 * admin requests that the bootstrapper sends, so that both bootstrappers can be tried.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

public class TacStandIn {

    public static void main(String[] args) throws IOException {
        System.out.println("stand-in: arguments " + Arrays.toString(args));
        for (String key : new String[] {"instance-id", "agent-id", "tac-server-id", "loader.path"}) {
            System.out.println("stand-in: " + key + "=" + System.getProperty(key));
        }
        ClassLoader loader = TacStandIn.class.getClassLoader();
        if (loader instanceof URLClassLoader) {
            System.out.println("stand-in: class loader URLs " + Arrays.toString(((URLClassLoader) loader).getURLs()));
        }

        // The bootstrapper's own order: its default file, then the --config file over it.
        Properties props = new Properties();
        load(new File("agent.properties").exists() ? "agent.properties" : "tac-server.properties", props);
        for (String arg : args) {
            if (arg.startsWith("--config=")) {
                load(arg.substring("--config=".length()), props);
            }
        }
        String url = props.getProperty("agentUrlForFrameworks", props.getProperty("localAdminURL"));
        if (url == null) {
            System.out.println("stand-in: no agentUrlForFrameworks or localAdminURL, not listening");
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(new URL(url).getPort()), 0);
        server.createContext("/admin/", TacStandIn::handle);
        server.start();
        System.out.println("stand-in: listening on " + url);
    }

    private static void load(String file, Properties props) throws IOException {
        if (new File(file).exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
    }

    /** GET /admin/shutdown, /admin/shutdown/<own tac-server-id> and /admin/exit/<code>. */
    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String command = path.length > 2 ? path[2] : "";
        Integer exitCode = null;
        if ("shutdown".equals(command) && (path.length == 3 || path[3].equals(System.getProperty("tac-server-id")))) {
            exitCode = 0;
        } else if ("exit".equals(command) && path.length == 4 && path[3].matches("\\d+")) {
            exitCode = Integer.valueOf(path[3]);
        }
        System.out.println("stand-in: " + exchange.getRequestURI() + (exitCode == null ? " not found" : " exits with " + exitCode));
        byte[] body = (exitCode == null ? "not found" : exitCode == 0 ? "success" : "exiting with " + exitCode).getBytes();
        exchange.sendResponseHeaders(exitCode == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        if (exitCode != null) {
            final int code = exitCode;
            // Exits once the answer has had time to leave.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                System.exit(code);
            }).start();
        }
    }
}
