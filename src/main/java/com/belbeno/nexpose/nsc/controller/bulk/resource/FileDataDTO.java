/*
 * Summarises a bulk file import for a response: the valid entry count and the asset IDs are stored
 * as given, while only the first 10 errors are kept along with the full error count.
 */
package com.belbeno.nexpose.nsc.controller.bulk.resource;

import com.belbeno.nex.nsc.asset.AssetID;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FileDataDTO {

   private int m_validEntries;
   private List<FileError> m_sampleErrors;
   private int m_errorCount;
   private Set<AssetID> m_assets;

   public FileDataDTO(int validEntries, Set<AssetID> assets, List<FileError> errors) {
      m_validEntries = validEntries;
      m_assets = assets;
      // For example, 25 errors give 10 sample errors and an error count of 25; a null errors list
      // throws NullPointerException.
      m_sampleErrors = errors.stream().limit(10).collect(Collectors.toList());
      m_errorCount = errors.size();
   }

   public List<FileError> getErrors() {
      return m_sampleErrors;
   }

   public Set<AssetID> getAssets() {
      return m_assets;
   }

   public int getErrorCount() {
      return m_errorCount;
   }

   public int getValidEntries() {
      return m_validEntries;
   }
}
