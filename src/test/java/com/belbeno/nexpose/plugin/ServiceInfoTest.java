package com.belbeno.nexpose.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service file printer: a service with two well-known ports (one of an unknown protocol) and two
 * security issues.
 */
class ServiceInfoTest
{
    @TempDir
    Path m_dir;

    @Test
    void printsTheServiceFile() throws Exception
    {
        Path file = Files.write(m_dir.resolve("ssh.svc"), ("<service name=\" ssh\"><title>Secure Shell</title><description>Remote login</description>"
            + "<WellKnownPorts><wellKnownPort proto=\"tcp\" port=\"22\">SSH</wellKnownPort><wellKnownPort proto=\"sctp\" port=\"2222\">alternate</wellKnownPort>"
            + "</WellKnownPorts><SecurityIssues><securityIssue title=\"Weak ciphers\">CBC</securityIssue><securityIssue title=\"Root login\">Password</securityIssue>"
            + "</SecurityIssues></service>").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            ServiceInfo.main(new String[] { file.toString() });
        }
        finally
        {
            System.setOut(stdout);
        }
        assertEquals(String.join(System.lineSeparator(), "Service:  ssh", "Title: Secure Shell", "Description: Remote login", "Well known ports:",
            "\t22/6: SSH", "\t2222/-1: alternate", "Security issues:", "\tWeak ciphers", "\tCBC", "\tRoot login", "\tPassword", ""),
            new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
