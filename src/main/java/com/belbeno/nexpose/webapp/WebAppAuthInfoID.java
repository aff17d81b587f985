package com.belbeno.nexpose.webapp;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * This class represents a unique ID for a web application authentication info. This ID is set as a field in the {@link WebAppAuthInfo} class.
 */
public class WebAppAuthInfoID extends TypeSafeIntegerID
{

    /**
     * A single shared instance holding -1 under the name NEW_ID; compare with equals, since other
     * instances may hold -1 too.
     */
    public static final WebAppAuthInfoID NEW_ID = new WebAppAuthInfoID(-1);

    /**
     * Constructor for WebAppAuthInfoID.
     *
     * @param i - the web config ID
     */
    public WebAppAuthInfoID(Integer i)
    {
        super(i);
    }

}
