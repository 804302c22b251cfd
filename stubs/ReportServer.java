/*
 * Stand-in for SelfCheck's report collector (SelfCheck.ENDPOINT), which can't be had here.
 * Start: java stubs/ReportServer.java PORT FILE
 * It takes POSTs at /api/selfcheck, appends each body as one line to FILE, prints it and answers
 * 201; an empty body gets 400 and any other path 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String file = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            int code;
            if (!"/api/selfcheck".equals(ex.getRequestURI().getPath())) {
                code = 404;
            } else if (body.length == 0) {
                code = 400;
            } else {
                String line = new String(body, StandardCharsets.UTF_8).replace("\n", " ");
                synchronized (ReportServer.class) {
                    try (OutputStream o = new FileOutputStream(file, true)) {
                        o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                System.out.println(line);
                code = 201;
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        System.out.println("collector on port " + port + ", reports go to " + file);
    }
}
