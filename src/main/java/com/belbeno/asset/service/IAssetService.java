package com.belbeno.asset.service;

import com.belbeno.entity.model.IDataOriginSession;

/**
 * The asset manager's service of assets: data about assets is gathered in a data origin session,
 * then posted.
 */
public interface IAssetService
{
   /**
    * @return a new session to gather data about assets in.
    */
   IDataOriginSession getDataOriginSession();

   /**
    * Hands the data gathered in the session to the asset manager.
    */
   void postDataOriginSession(IDataOriginSession session);
}
