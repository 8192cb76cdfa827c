/*
 * Turns error ids into message patterns through a replaceable ErrorFormatter held by one shared
 * static instance. The constructor loads LocalizatorImpl by reflection and falls back to
 * CodeErrorFormatter when that class is missing, cannot be instantiated or is not an
 * ErrorFormatter. getMessageFormat answers client_error with "%s" without asking the formatter.
 */
package org.obdarix.util.rest.i18n;

import unnamed.CodeErrorFormatter;
import unnamed.ErrorFormatter;

/**
 * Application error code localizator
 */
public class Localizator
{
    public enum Id
    {
    	client_error,
        api_error_unk_method,
        api_error,
        twog_error,
        network_error,
        http_error,
        invalid_server_response,
        invalid_category_format;
    }
    
    /**
     * Created at class initialization, so the reflective lookup happens then; setImplementation on
     * it changes what getMessageFormat returns.
     */
    static Localizator instance = new Localizator();
    
    private ErrorFormatter implementation;
    
    public Localizator() 
    {
    	implementation = createImplementation();
    }
    
    public String localize(Id errorId) 
    {
        return getImplementation().format(errorId);
    }

    public static String getMessageFormat(Id errorId) 
    {
    	final Localizator localisator = getInstance();
       return Id.client_error == errorId ? "%s" : localisator.getImplementation().format(errorId);
    }
    
    protected ErrorFormatter createImplementation() {
    	try {
			Class<?> cls = Class.forName("org.obdarix.util.rest.i18n.LocalizatorImpl");
			Object o = cls.newInstance();
			if (o instanceof ErrorFormatter) {
				return ErrorFormatter.class.cast(o);
			}
		} catch (ClassNotFoundException | InstantiationException	| IllegalAccessException e) {
			//do nothing here, implementation will be default
		}
    	return new CodeErrorFormatter();
	}

    
    
	public static Localizator getInstance() {
		return instance;
	}

	/**
	 * Synchronized together with the getter so a replacement formatter becomes visible to other
	 * threads.
	 */
	public synchronized void setImplementation(ErrorFormatter implementation) {
		this.implementation = implementation;
	}

	public synchronized ErrorFormatter getImplementation() {
		return implementation;
	}
	    
}
