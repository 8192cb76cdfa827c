/*
 * Base for ISystemInfo implementations, with a helper that appends "name:value" and the platform
 * line separator to a builder.
 */
package org.obdarix.util.sysinfo;

public abstract class AbstractSystemInfo implements  ISystemInfo
{
	protected static final String lineSeparator = System.getProperty("line.separator");
	protected void appendEntry(StringBuilder s, String name, String value)
	{
		s.append(name).append(":").append(value).append(lineSeparator);
	}
}
