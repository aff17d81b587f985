package com.belbeno.recog.provider;

import com.belbeno.recog.RecogMatchers;
import com.belbeno.recog.RecogType;

/**
 * Provides the fingerprints that match a kind of text, such as operating system names.
 */
public interface IRecogMatchersProvider
{
   /**
    * @param matchKey the kind of text, such as operating_system.name.
    * @return the fingerprints of the kind and type, or null if there are none.
    */
   RecogMatchers getMatchers(String matchKey, RecogType type);
}
