import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Varios
{
	// Date header line of the answers the proxy writes itself, e.g. "Date: Sat, 12 Dec 2026 15:45:58 GMT"
	public static String darFecha()
	{
		SimpleDateFormat formato=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.ENGLISH);
		formato.setTimeZone(TimeZone.getTimeZone("GMT"));
		return "Date: "+formato.format(new Date());
	}

	// Line ends become "\r\n", leaving those that already are
	public static String impreText(String s)
	{
		return s.replaceAll("\r?\n","\r\n");
	}
}
