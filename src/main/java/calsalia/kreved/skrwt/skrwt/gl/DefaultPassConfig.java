/*
 * Passes the fixed arguments 8, 8, 8, 0, 0, 0 and 4 to PassConfig and adds nothing else.
 */
package calsalia.kreved.skrwt.skrwt.gl;

public final class DefaultPassConfig extends PassConfig
{
    public DefaultPassConfig()
    {
        super(8, 8, 8, 0, 0, 0, 4);
    }
}
