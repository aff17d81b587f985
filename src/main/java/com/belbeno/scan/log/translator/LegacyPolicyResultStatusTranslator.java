package com.belbeno.scan.log.translator;

import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResultStatus;
import com.belbeno.scan.log.record.RecordReadException;

/**
 * Translates the one-letter status codes that scans record for the checks of legacy policies:
 * C conformance, V violation, E error, S skipped.
 */
public final class LegacyPolicyResultStatusTranslator
{
   private LegacyPolicyResultStatusTranslator()
   {
   }

   /**
    * @return the status of the code, in either case.
    * @throws RecordReadException for a code that is not known.
    */
   public static LegacyPolicyResultStatus getTypeFromCode(char code) throws RecordReadException
   {
      switch (Character.toUpperCase(code))
      {
         case 'C':
            return LegacyPolicyResultStatus.RESULT_CONFORMANCE;
         case 'V':
            return LegacyPolicyResultStatus.RESULT_VIOLATION;
         case 'E':
            return LegacyPolicyResultStatus.RESULT_ERROR;
         case 'S':
            return LegacyPolicyResultStatus.RESULT_SKIPPED;
         default:
            throw new RecordReadException("Unknown legacy policy result status: " + code);
      }
   }
}
