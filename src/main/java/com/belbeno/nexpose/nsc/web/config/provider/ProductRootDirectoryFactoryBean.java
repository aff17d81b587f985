package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;

import java.io.File;

import org.springframework.beans.factory.FactoryBean;

/**
 * Factory bean providing a singleton instance of the product root directory, the parent of the
 * NSC root directory.
 */
public class ProductRootDirectoryFactoryBean implements FactoryBean<File> {
  @Override
  public File getObject() throws Exception {
    // This is the parent of the NSC root; for example, a root of /a/nsc gives /a. The result is
    // null if the root has no parent.
    return NSC.getRootDir().getParentFile();
  }

  @Override
  public Class<File> getObjectType() {
    return File.class;
  }

  @Override
  public boolean isSingleton() {
    // Spring calls getObject once and reuses the resulting File.
    return true;
  }
}
