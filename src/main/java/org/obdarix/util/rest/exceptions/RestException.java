/*
 * Subclass of RestExceptionBase with no state of its own; each constructor passes its arguments
 * straight to the matching base constructor.
 */
package org.obdarix.util.rest.exceptions;

import org.obdarix.util.rest.i18n.Localizator;

public class RestException extends RestExceptionBase
{
	private static final long serialVersionUID = 2186956888486260430L;

	public RestException(final String message)
	{
		super(message);
	}

    public RestException(Localizator.Id errorId)
    {
        super(errorId);
    }

    public RestException(Localizator.Id errorId, Throwable cause)
	{
		super(errorId, cause);
	}

    public RestException(String message, Throwable cause) 
    {
		super(message, cause);
	}

    public RestException(Localizator.Id errorId, String detail)
	{
		super(errorId, detail);
	}


}
