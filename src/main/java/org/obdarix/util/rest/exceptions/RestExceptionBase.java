/*
 * Checked exception holding a Localizator error id and optional detail text, with the message
 * built on demand by formatting the id's pattern with the detail. Message-only constructors
 * default the id to client_error, whose pattern is "%s", so the message is the detail itself.
 */
package org.obdarix.util.rest.exceptions;

import org.obdarix.util.rest.i18n.Localizator;

public abstract class RestExceptionBase extends Exception
{
	private static final long serialVersionUID = -2844732805531265139L;
	
	private final Localizator.Id errorId;
    private final String detail;

    public RestExceptionBase(Localizator.Id errorId)
    {
        this.errorId = errorId;
        this.detail = null;
    }

    public RestExceptionBase(String message)
    {
        this.errorId = Localizator.Id.client_error;
        this.detail = message;
    }
    public RestExceptionBase(Localizator.Id errorId, Throwable cause)
	{
		super(cause);
		this.errorId = errorId;
		// cause must not be null; its localized message becomes the detail.
		this.detail = cause.getLocalizedMessage();
	}
    
	public RestExceptionBase(String message, Throwable cause)
	{
		super(cause);
		this.errorId = Localizator.Id.client_error;
		this.detail =  message + ": " + cause.getLocalizedMessage();
	}
	public RestExceptionBase(Localizator.Id errorId, String detail)
	{
		this.errorId = errorId;
		this.detail = detail;
	}
	
	@Override
	public String getLocalizedMessage()
	{
        String message = Localizator.getMessageFormat(errorId);
        // With no detail the pattern is returned as is, so client_error with a null detail yields
        // the literal "%s".
        return detail != null ? String.format(message, detail) : message;
    }
    
    @Override
	public String getMessage() 
	{
    	// Routing through getLocalizedMessage makes getMessage and toString show the formatted
    	// text.
    	return this.getLocalizedMessage();
	}
	
}
