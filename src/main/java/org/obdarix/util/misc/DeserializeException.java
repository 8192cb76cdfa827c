/*
 * Checked exception that carries only an underlying cause.
 */
package org.obdarix.util.misc;

public class DeserializeException extends Exception
{

    public DeserializeException(Throwable cause)
    {
        super(cause);
    }

}
