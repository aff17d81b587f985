package com.belbeno.service.api;

/**
 * Encrypts the secrets that services keep, and decrypts them.
 */
public interface IEncryptor
{
   byte[] encrypt(String value);

   String decrypt(byte[] value);
}
