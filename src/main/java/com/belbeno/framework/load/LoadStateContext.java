package com.belbeno.framework.load;

import com.belbeno.log.LoggerConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the steps of loading content, in the order given, and remembers those that ran.
 */
public class LoadStateContext
{
   private final List<ILoadState> m_loadedStates = new ArrayList<>();

   /**
    * Runs the step.
    */
   public void loadState(ILoadState state)
   {
      long start = System.currentTimeMillis();
      state.load(this);
      m_loadedStates.add(state);
      LoggerConstants.DEFAULT_LOGGER.info("Loaded {} in {} ms.", state.getClass().getSimpleName(), System.currentTimeMillis() - start);
   }

   /**
    * @return the steps that ran, in order.
    */
   public List<ILoadState> getLoadedStates()
   {
      return Collections.unmodifiableList(m_loadedStates);
   }
}
