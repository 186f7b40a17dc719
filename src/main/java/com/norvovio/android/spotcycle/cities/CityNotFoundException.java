/*
 * Checked exception that carries an Android string resource id for the user-facing message;
 * msgResource starts at -1, each constructor overwrites it, and the setter can replace it later.
 */
package com.norvovio.android.spotcycle.cities;

public class CityNotFoundException extends Exception
{
    private static final long serialVersionUID = 9149718652521309757L;

    private int msgResource = -1;

    public CityNotFoundException(int msgResource)
    {
        this.msgResource = msgResource;
    }

    public CityNotFoundException(Throwable throwable, int msgResource)
    {
        super(throwable);
        this.msgResource = msgResource;
    }

    public int getMsgResource()
    {
        return msgResource;
    }

    /**
	 * @param msgResource the msgResource to set
	 */
	public void setMsgResource(int msgResource)
	{
		this.msgResource = msgResource;
	}
}
