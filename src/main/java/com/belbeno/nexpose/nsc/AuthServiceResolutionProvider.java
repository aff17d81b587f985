/*
 * Instance wrapper that forwards both calls to the static NSC methods, letting callers hold an
 * object.
 */
package com.belbeno.nexpose.nsc;

public class AuthServiceResolutionProvider {

    public boolean authServiceResolutionRequired() {
        return NSC.authServiceResolutionRequired();
    }

    public void unsetAuthServiceResolution(String resolutionService) {
        NSC.unsetAuthServiceResolution(resolutionService);
    }
}
