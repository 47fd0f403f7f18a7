/* Stand-in for Amazon S3's availability: starts S3Mock (stubs/s3mock) in its own JVM when nothing answers on 127.0.0.1:port. */
package com.atlassian.confluence.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class HostS3 {

    private static final long START_TIMEOUT_MILLIS = 180_000;

    private HostS3() {
    }

    /** Starts S3Mock on 127.0.0.1:port unless something answers there; it stops when this JVM exits. */
    public static synchronized void ensureRunning(int port) {
        if (answers(port)) {
            return;
        }
        File project = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        File stub = new File(project, "stubs/s3mock");
        File log = new File(stub, "target/s3mock.log");
        log.getParentFile().mkdirs();
        String mvn = System.getProperty("maven.home") != null ? System.getProperty("maven.home") + "/bin/mvn" : "mvn";
        Process process;
        try {
            process = new ProcessBuilder(mvn, "-B", "-q", "-f", new File(stub, "pom.xml").getPath(), "exec:java", "-Ds3.port=" + port)
                    .redirectErrorStream(true).redirectOutput(log).start();
        } catch (IOException e) {
            throw new IllegalStateException("S3Mock could not be started", e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Stops the processes that mvn started, then mvn itself. Destroying only mvn could
            // leave the S3Mock JVM running.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }));
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        // Polls every 250 ms. It fails, naming the log, when mvn exits early or three minutes
        // pass.
        while (!answers(port)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("S3Mock did not start on port " + port + ", see " + log);
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
