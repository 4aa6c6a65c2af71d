/*
 * Stand-in for the cloud MQTT broker (and the gateway's own broker): the served moquette broker, started in-process
 * on free loopback ports with a plain tcp listener and an ssl listener. The ssl listener presents broker.jks (beside
 * this file), whose self-signed certificate, for localhost and 127.0.0.1, is the app's res/raw/ca.crt. Any client
 * id, user name and password are accepted.
 */
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;

public class MqttBroker {
    public static final String KEYSTORE = "stubs/servers/stubs/broker.jks";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private Server server;
    private int port;
    private int sslPort;

    public MqttBroker start() {
        // another process may take a free port before moquette binds it: fresh ports then, three tries at most
        for (int attempt = 1; ; attempt++) {
            server = new Server();
            port = freePort();
            sslPort = freePort();
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(port));
            p.setProperty("ssl_port", String.valueOf(sslPort));
            p.setProperty("jks_path", new File(System.getProperty("user.dir"), KEYSTORE).getAbsolutePath());
            p.setProperty("key_store_type", "jks");
            p.setProperty("key_store_password", KEYSTORE_PASSWORD);
            p.setProperty("key_manager_password", KEYSTORE_PASSWORD);
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            p.setProperty("netty.mqtt.message_size", String.valueOf(1 << 20));
            try {
                server.startServer(new MemoryConfig(p), Collections.emptyList());
                return this;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                if (attempt == 3 || !String.valueOf(e.getMessage()).startsWith("Cannot bind")) {
                    throw e;
                }
                try {
                    server.stopServer();
                } catch (RuntimeException ignored) {
                    // partly started: what it did start ends with the test's JVM
                }
            }
        }
    }

    public void stop() {
        server.stopServer();
    }

    public int getPort() {
        return port;
    }

    public int getSslPort() {
        return sslPort;
    }

    /** "tcp://127.0.0.1:port" or "ssl://127.0.0.1:sslPort". */
    public String uri(boolean ssl) {
        return ssl ? "ssl://127.0.0.1:" + sslPort : "tcp://127.0.0.1:" + port;
    }

    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
