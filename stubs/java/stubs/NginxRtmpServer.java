package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Stand-in for the RTMP ingest server that the library publishes to: starts Debian's nginx with
 * libnginx-mod-rtmp (config template stubs/nginx-rtmp.conf, or the file named by the system
 * property "nginx.rtmp.conf") as a child process on a free loopback port, with its own prefix, pid
 * and error log in a temp dir. Each application records all it receives into recordDir as
 * &lt;stream&gt;.flv.
 */
public final class NginxRtmpServer {
    private final Process process;
    private final File prefix;
    private final int port;

    private NginxRtmpServer(Process process, File prefix, int port) {
        this.process = process;
        this.prefix = prefix;
        this.port = port;
    }

    /** Serves the application "live". */
    public static NginxRtmpServer start(File recordDir) throws IOException {
        return start(recordDir, "live");
    }

    public static NginxRtmpServer start(File recordDir, String... apps) throws IOException {
        recordDir.mkdirs();
        File prefix = Files.createTempDirectory("nginx-rtmp").toFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        StringBuilder applications = new StringBuilder();
        for (String app : apps) {
            applications.append("        application ").append(app).append(" {\n        }\n");
        }
        File template = new File(System.getProperty("nginx.rtmp.conf", "stubs/nginx-rtmp.conf"));
        String conf = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)
                .replace("@USER@", "root".equals(System.getProperty("user.name")) ? "user root;" : "")
                .replace("@PREFIX@", prefix.getAbsolutePath())
                .replace("@PORT@", String.valueOf(port))
                .replace("@APPLICATIONS@", applications.toString())
                .replace("@RECORD_DIR@", recordDir.getAbsolutePath());
        File confFile = new File(prefix, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        File errorLog = new File(prefix, "error.log");
        Process process = new ProcessBuilder("/usr/sbin/nginx", "-p", prefix.getAbsolutePath(),
                "-c", confFile.getAbsolutePath(), "-e", errorLog.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(prefix, "stdout.log")).start();
        NginxRtmpServer server = new NginxRtmpServer(process, prefix, port);
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    server.stop();
                    throw new IOException("nginx did not start: " + new String(
                            Files.readAllBytes(errorLog.exists() ? errorLog.toPath() : new File(prefix, "stdout.log").toPath()),
                            StandardCharsets.UTF_8));
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        }
    }

    public String url(String app, String stream) {
        return "rtmp://127.0.0.1:" + port + "/" + app + "/" + stream;
    }

    /** Stops nginx (it closes the recordings), waits for it to exit and deletes its temp dir. */
    public void stop() {
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(prefix.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // what is left stays in the system's temp dir
        }
    }

    /** The temp dir holding the config, pid and error log. */
    public File prefix() {
        return prefix;
    }
}
