package com.belbeno.support;

/**
 * A complete support package that stands for another one, such as its encrypted form, under a
 * package file of its own.
 */
public class SupportPackageWrapper extends ClosedSupportPackage
{
   private final ISupportPackage m_wrapped;

   public SupportPackageWrapper(ISupportPackage wrapped)
   {
      super(wrapped.getPackageFile());
      m_wrapped = wrapped;
   }

   public ISupportPackage getWrapped()
   {
      return m_wrapped;
   }
}
