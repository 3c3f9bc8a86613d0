// Stand-in for the mail and feedback servers: the HTTP services of AuthApi, EmailApi, ResetApi and
// FeedbackApi, and the SMTP server VerificationCodeTask mails through. Loopback only; it accepts
// everything and prints each message it receives. Ports as in res/values/settings.xml.
package mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Runs two loopback servers that only log what they receive: start binds the SMTP socket, then an
 * HTTP server whose single context answers every path with a status alone and prints the request,
 * with url-encoded form fields decoded one per line. SMTP connections are served one at a time on
 * a daemon thread, which prints each message with its MAIL and RCPT lines; stop() ends both.
 */
public class MailStandIn {
    private final HttpServer http;
    private final ServerSocket smtp;

    private MailStandIn(HttpServer http, ServerSocket smtp) {
        this.http = http;
        this.smtp = smtp;
    }

    /**
     * Arguments: [httpPort [smtpPort]], by default 8089 and 2525.
     */
    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int smtpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2525;
        start(httpPort, smtpPort);
        System.out.println("MailStandIn: http 127.0.0.1:" + httpPort + ", smtp 127.0.0.1:" + smtpPort);
    }

    public static MailStandIn start(int httpPort, int smtpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket smtp = new ServerSocket(smtpPort, 50, loopback);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", MailStandIn::handleHttp);
        http.start();
        Thread smtpThread = new Thread(() -> acceptSmtp(smtp), "MailStandIn-smtp");
        smtpThread.setDaemon(true);
        smtpThread.start();
        return new MailStandIn(http, smtp);
    }

    public void stop() throws IOException {
        http.stop(0);
        smtp.close();
    }

    /**
     * Answers each service's success status: 202 for the reset service, 200 for the others.
     */
    private static void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Paths other than those four services get 404, yet the request is still read and printed.
        int status = path.startsWith("/reset/") ? 202
                : path.equals("/auth/send-code") || path.equals("/email/send")
                || path.equals("/feedback") ? 200 : 404;

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            StringBuilder fields = new StringBuilder();
            for (String field : body.split("&")) {
                fields.append(URLDecoder.decode(field, StandardCharsets.UTF_8)).append('\n');
            }
            body = fields.toString();
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("HTTP " + exchange.getRequestMethod() + " " + path + " -> " + status
                + (authorization != null ? "\nAuthorization: " + authorization : "") + "\n" + body);

        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static void acceptSmtp(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serveSmtp(socket);
            } catch (IOException e) {
                // stop() closed the server, or the client hung up: the loop condition decides.
            }
        }
    }

    private static void serveSmtp(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        StringBuilder envelope = new StringBuilder();
        reply(out, "220 127.0.0.1 MailStandIn");

        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase(Locale.ROOT);
            if (command.startsWith("EHLO")) {
                reply(out, "250-127.0.0.1\r\n250 AUTH PLAIN LOGIN");
            } else if (command.startsWith("HELO")) {
                reply(out, "250 127.0.0.1");
            } else if (command.startsWith("AUTH")) {
                // Any credentials pass; only the prompts the mechanism needs are sent.
                String[] parts = line.split(" ");
                if (command.startsWith("AUTH LOGIN")) {
                    if (parts.length < 3) {
                        reply(out, "334 VXNlcm5hbWU6");
                        in.readLine();
                    }
                    reply(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                } else if (parts.length < 3) {
                    reply(out, "334 ");
                    in.readLine();
                }
                reply(out, "235 2.7.0 Authentication successful");
            } else if (command.startsWith("MAIL") || command.startsWith("RCPT")) {
                envelope.append(line).append('\n');
                reply(out, "250 OK");
            } else if (command.equals("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                StringBuilder data = new StringBuilder();
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    data.append(line.startsWith(".") ? line.substring(1) : line).append('\n');
                }
                System.out.println("SMTP\n" + envelope + data);
                envelope.setLength(0);
                reply(out, "250 OK");
            } else if (command.equals("RSET")) {
                envelope.setLength(0);
                reply(out, "250 OK");
            } else if (command.equals("NOOP")) {
                reply(out, "250 OK");
            } else if (command.equals("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else {
                reply(out, "502 Command not implemented");
            }
        }
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }
}
