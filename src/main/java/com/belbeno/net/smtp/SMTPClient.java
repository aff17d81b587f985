package com.belbeno.net.smtp;

import com.belbeno.log.ILogSink;
import com.belbeno.mail.RFC822Recipient;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Sends mail over SMTP, through a relay server, or without one straight to the mail exchanger
 * of each recipient's domain.
 */
public class SMTPClient {

    private static final int TIMEOUT = 60000;
    private static final int SMTP_PORT = 25;

    private final ISessionEndpoint m_relay;
    private final ILogSink m_logSink;

    /**
     * @param relay the relay server, null to deliver to each recipient's mail exchanger
     */
    public SMTPClient(ISessionEndpoint relay, ILogSink logSink) {
        m_relay = relay;
        m_logSink = logSink;
    }

    /**
     * @param server the relay server, "host" or "host:port"
     * @throws IllegalArgumentException if the server is no host and port
     */
    public SMTPClient(String server, ILogSink logSink) {
        this(parseServer(server), logSink);
    }

    private static ISessionEndpoint parseServer(String server) {
        try {
            return NetUtils.parseEndpoint(server, SMTP_PORT);
        } catch (InvalidAddressException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Sends a plain text message.
     */
    public SMTPResponse sendMessage(RFC822Recipient sender, RFC822Recipient recipient, String subject, String content) throws IOException {
        return sendMessageAndFiles(sender, recipient, subject, content, new File[0], new String[0]);
    }

    /**
     * Sends a text message with the files attached, each with its MIME type.
     *
     * @return the server's reply to the message, or the first reply that refused it
     */
    public SMTPResponse sendMessageAndFiles(RFC822Recipient sender, RFC822Recipient recipient, String subject, String content, File[] files,
                                            String[] types) throws IOException {
        String host;
        int port;
        if (m_relay != null) {
            host = m_relay.getNetworkNode().getAddress().toString();
            port = m_relay.getPort();
        } else {
            host = mailExchanger(recipient.getDomain());
            port = SMTP_PORT;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            SMTPResponse response = read(in);
            if (response.getCode() != 220) {
                return response;
            }
            for (String command : new String[] {"HELO " + InetAddress.getLocalHost().getCanonicalHostName(), "MAIL FROM:<" + sender + ">",
                "RCPT TO:<" + recipient + ">"}) {
                response = command(in, out, command);
                if (response.getCode() / 100 != 2) {
                    return response;
                }
            }
            response = command(in, out, "DATA");
            if (response.getCode() != 354) {
                return response;
            }
            writeMessage(out, sender, recipient, subject, content, files, types);
            response = read(in);
            command(in, out, "QUIT");
            log(ILogSink.INFO, "Sent mail to " + recipient + " through " + host + ": " + response.getRawText());
            return response;
        }
    }

    private void writeMessage(OutputStream out, RFC822Recipient sender, RFC822Recipient recipient, String subject, String content, File[] files,
                              String[] types) throws IOException {
        String boundary = "=_" + UUID.randomUUID();
        StringBuilder message = new StringBuilder();
        message.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
        message.append("From: ").append(sender).append("\r\n");
        message.append("To: ").append(recipient).append("\r\n");
        message.append("Subject: ").append(encode(subject)).append("\r\n");
        message.append("MIME-Version: 1.0\r\n");
        message.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        message.append("--").append(boundary).append("\r\n");
        message.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n");
        message.append(Base64.getMimeEncoder().encodeToString(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        for (int i = 0; files != null && i < files.length; i++) {
            message.append("--").append(boundary).append("\r\n");
            message.append("Content-Type: ").append(i < types.length ? types[i] : "application/octet-stream").append("; name=\"").append(encode(files[i].getName()))
                .append("\"\r\n");
            message.append("Content-Transfer-Encoding: base64\r\n");
            message.append("Content-Disposition: attachment; filename=\"").append(encode(files[i].getName())).append("\"\r\n\r\n");
            message.append(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(files[i].toPath()))).append("\r\n");
        }
        message.append("--").append(boundary).append("--\r\n.\r\n");
        Writer writer = new OutputStreamWriter(out, StandardCharsets.US_ASCII);
        writer.write(message.toString());
        writer.flush();
    }

    /**
     * @return the text, in an RFC 2047 encoded word when it is not plain ASCII
     */
    private static String encode(String text) {
        if (text == null) {
            return "";
        }
        if (text.chars().allMatch(c -> c >= 0x20 && c < 0x7f)) {
            return text;
        }
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private SMTPResponse command(BufferedReader in, OutputStream out, String command) throws IOException {
        out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return read(in);
    }

    /**
     * Reads a reply, over all of its lines.
     */
    private static SMTPResponse read(BufferedReader in) throws IOException {
        StringBuilder text = new StringBuilder();
        String line;
        do {
            line = in.readLine();
            if (line == null || line.length() < 3) {
                throw new IOException("The SMTP server closed the connection.");
            }
            text.append(text.length() > 0 ? "\n" : "").append(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        try {
            return new SMTPResponse(Integer.parseInt(line.substring(0, 3)), text.toString());
        } catch (NumberFormatException e) {
            throw new IOException("Invalid SMTP reply: " + line);
        }
    }

    /**
     * @return the mail exchanger of the domain with the lowest preference, else the domain itself
     */
    private static String mailExchanger(String domain) {
        try {
            Hashtable<String, String> environment = new Hashtable<>();
            environment.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            Attribute records = new InitialDirContext(environment).getAttributes(domain, new String[] {"MX"}).get("MX");
            String best = domain;
            int preference = Integer.MAX_VALUE;
            for (int i = 0; records != null && i < records.size(); i++) {
                String[] parts = records.get(i).toString().split("\\s+");
                if (parts.length == 2 && Integer.parseInt(parts[0]) < preference) {
                    preference = Integer.parseInt(parts[0]);
                    best = parts[1].endsWith(".") ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
                }
            }
            return best;
        } catch (NamingException | NumberFormatException e) {
            return domain;
        }
    }

    private void log(long level, String message) {
        if (m_logSink != null) {
            m_logSink.log(level, message);
        }
    }
}
