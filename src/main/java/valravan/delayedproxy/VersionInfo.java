package valravan.delayedproxy;

//class containing information about this program
public final class VersionInfo
{
	public static final String NAME = "Delayed UDP Proxy"; //name of this program
	public static final String VERSION = "1.0a"; //this program's version
	public static final String AUTHOR = "Jan Nowak"; //author of this program
	public static final String AUTHOR_EMAIL = "<jnowak@mail.example>"; //author's e-mail address
	public static final String YEAR_SPAN = "2010"; //span of years that the program was (or is) created in
	
	public static String getCopyrightInfo()
	{
		// Builds a single line of the form "NAME VERSION (c) YEAR_SPAN AUTHOR AUTHOR_EMAIL" from
		// the constants above.
		return VersionInfo.NAME + " " + VersionInfo.VERSION + " (c) "
			+ VersionInfo.YEAR_SPAN + " " + VersionInfo.AUTHOR
			+ " " + VersionInfo.AUTHOR_EMAIL;
	}
}
