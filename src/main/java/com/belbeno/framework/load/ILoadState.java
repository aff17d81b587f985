package com.belbeno.framework.load;

/**
 * A step of loading content.
 */
public interface ILoadState
{
   void load(LoadStateContext context);
}
