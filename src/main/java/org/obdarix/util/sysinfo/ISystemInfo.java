/*
 * Single-method contract that returns system information as a string.
 */
package org.obdarix.util.sysinfo;

public interface ISystemInfo
{	
	String getInfo();
}
