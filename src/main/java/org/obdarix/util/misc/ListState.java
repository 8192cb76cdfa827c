/*
 * Serializable holder for two public integers, index and count, with no behaviour.
 */
package org.obdarix.util.misc;

import java.io.Serializable;

public class ListState implements Serializable
{
    private static final long serialVersionUID = 1L;
    public int index;
    public int count;    
}
