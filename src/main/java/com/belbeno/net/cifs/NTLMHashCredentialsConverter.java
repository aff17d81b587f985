package com.belbeno.net.cifs;

public class NTLMHashCredentialsConverter {
}
