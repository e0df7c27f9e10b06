// Stand-in for the Azure blob storage the app uploads images to (BlobStorageHelper): starts the
// Azurite emulator (npm package "azurite", blob service only) on a free loopback port in a temp dir.
package com.tornevex.ketoscanmini.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class Azurite implements AutoCloseable {
    public static final String ACCOUNT = "devstoreaccount1";
    // Azurite's published development account key.
    public static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    private final Process process;
    private final Path dir;
    private final int port;

    private Azurite(Process process, Path dir, int port) {
        this.process = process;
        this.dir = dir;
        this.port = port;
    }

    /** The executable comes from -Dazurite.bin, else $AZURITE_BIN, else "azurite-blob" on the PATH. */
    public static Azurite start() throws IOException, InterruptedException {
        String bin = System.getProperty("azurite.bin", System.getenv().getOrDefault("AZURITE_BIN", "azurite-blob"));
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Path dir = Files.createTempDirectory("azurite");
        Process p = new ProcessBuilder(bin, "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
                "--location", dir.toString(), "--skipApiVersionCheck", "--loose", "--silent", "--disableTelemetry")
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("azurite.log").toFile())
                .start();
        Azurite a = new Azurite(p, dir, port);
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return a;
            } catch (IOException e) {
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    a.stop();
                    throw new IOException("azurite did not start on port " + port, e);
                }
            }
        }
    }

    public int port() {
        return port;
    }

    /** e.g. "http://127.0.0.1:41234/devstoreaccount1" */
    public String blobEndpoint() {
        return "http://127.0.0.1:" + port + "/" + ACCOUNT;
    }

    /** For -Dblob.connection (read by BlobStorageHelper). */
    public String connectionString() {
        return "DefaultEndpointsProtocol=http;AccountName=" + ACCOUNT + ";AccountKey=" + KEY + ";BlobEndpoint=" + blobEndpoint() + ";";
    }

    public void stop() {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        stop();
    }
}
