package unnamed;

public class FormatUtils
{
	/**
	 * Replaces every character that is not a letter or digit with an underscore.
	 */
	public static String sanitize(String source)
	{
		final int len = source.length();
		String s = "";
		for (int i = 0; i < len; i++)
		{
			char c = source.charAt(i);
			if (Character.isLetterOrDigit(c))
			{
				s += c;
			} else
			{
				s += "_";
			}
		}
		return s;
	}
	
	/**
	 * Method for format file size to strings.
	 *
	 * @return String with the size in kilobytes, megabytes or gigabytes
	 */
	public static String formatSize(long filesize)
	{
		String strSize;
		long kbytes = filesize / 1024;
		long mbytes = kbytes / 1024;
        /* Use 1MB for separation */
		if (1 > mbytes)
		{
            /* KB and Bytes */
			strSize = String.format("%d.%d K", kbytes, (filesize % 1024) * 10 / 1024);
		} else
		{
			long gbytes = mbytes / 1024;
            /* MB and KB */
			if (1 > gbytes)
			{
				strSize = String.format("%d.%d M", mbytes, (kbytes % 1024) * 10 / 1024);
			} else
			{
                /* GB and MB */
				strSize = String.format("%d.%d G", gbytes, (mbytes % 1024) * 10 / 1024);
			}
		}
		return strSize;
	}
}
