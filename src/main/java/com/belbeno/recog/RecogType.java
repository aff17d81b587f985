package com.belbeno.recog;

/**
 * Where fingerprint matchers come from: shipped with the product, or added by its users.
 */
public enum RecogType
{
   BUILTIN,
   CUSTOM
}
