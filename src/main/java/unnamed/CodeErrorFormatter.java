/*
 * Formats an error key as a bracketed code label built from its name.
 */
package unnamed;

import org.obdarix.util.rest.i18n.Localizator;

public class CodeErrorFormatter implements ErrorFormatter
{
	@Override
	public String format(Localizator.Id key)
	{
		return "[CODE: " + key.name() + "]";
	}
}
