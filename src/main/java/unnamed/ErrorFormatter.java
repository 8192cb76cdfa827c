/*
 * Contract for turning a localization error key into display text.
 */
package unnamed;

import org.obdarix.util.rest.i18n.Localizator;

public interface ErrorFormatter
{
	String format(Localizator.Id key);
}
