package com.talnerio.cordovatts;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Test media: PCM WAV files, and an HTTP server on this machine that stands for the servers. */
final class TestMedia {

    /** A mono 16-bit PCM WAV of a 440 Hz tone at 8 kHz. */
    static byte[] wav(double seconds) {
        int n = (int) (seconds * 8000);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        return b.array();
    }

    static void writeWav(String path, double seconds) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            out.write(wav(seconds));
        }
    }

    /** Serves every path with the handler, on 127.0.0.1 and a free port. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
