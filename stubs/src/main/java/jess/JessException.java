// Stand-in (stubs/) for the rule engine that no registry serves; the engine is not rebuilt here.
package jess;

/**
 * Stand-in for the rule engine's error (the engine itself is not to be had here): names the
 * engine routine that failed and why.
 */
public class JessException extends Exception
{
    public JessException(String routine, String message)
    {
        super(routine + ": " + message);
    }
}
