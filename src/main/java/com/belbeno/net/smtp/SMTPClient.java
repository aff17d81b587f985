package com.belbeno.net.smtp;

public class SMTPClient {
}
