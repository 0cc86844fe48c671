/*
 * Routes every public call through log. log drops messages below the minimum level, prints them to
 * the console from the console level on, and appends them with a timestamp and level letter to the
 * open writer from the file level on. openLogFile rotates earlier files before it opens the
 * current one, and file access is synchronized on the class.
 */
package app.core.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


/**
 * Static tagged logger. Messages go to the console (android.util.Log) from the console level on and, once a log file is open,
 * to a rotating file in the app's files from the file level on. Levels are those of android.util.Log; 8 means off.
 */
public class Logger
{
	private static int minLevel = Log.VERBOSE;
	private static int consoleLevel = Log.VERBOSE;
	/**
	 * Starts at 8, above every android.util.Log level, so nothing reaches a file until
	 * setFileLevel lowers it.
	 */
	private static int fileLevel = 8;
	private static int fileCount = 5;
	private static Writer fileWriter;


	public static void trace(String tag, String msg)
	{
		log(Log.VERBOSE, tag, msg, null);
	}


	public static void trace(String tag, String msg, Throwable t)
	{
		log(Log.VERBOSE, tag, msg, t);
	}


	public static void debug(String tag, String msg)
	{
		log(Log.DEBUG, tag, msg, null);
	}


	public static void debug(String tag, String msg, Throwable t)
	{
		log(Log.DEBUG, tag, msg, t);
	}


	public static void info(String tag, String msg)
	{
		log(Log.INFO, tag, msg, null);
	}


	public static void warn(String tag, String msg)
	{
		log(Log.WARN, tag, msg, null);
	}


	public static void warn(String tag, String msg, Throwable t)
	{
		log(Log.WARN, tag, msg, t);
	}


	public static void error(String tag, String msg)
	{
		log(Log.ERROR, tag, msg, null);
	}


	public static void error(String tag, String msg, Throwable t)
	{
		log(Log.ERROR, tag, msg, t);
	}


	/**
	 * Messages below this level are dropped everywhere.
	 */
	public static void setMinLevel(int level)
	{
		minLevel = level;
	}


	public static void setConsoleLevel(int level)
	{
		consoleLevel = level;
	}


	public static void setFileLevel(int level)
	{
		fileLevel = level;
	}


	/**
	 * Sets how many older log files are kept beside the current one and deletes those beyond that count.
	 */
	public static synchronized void setLogFileCount(Context context, int count)
	{
		fileCount = count;
		File[] files = logDir(context).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// A file counts as rotated only if the suffix after its last dot is all digits.
				// With count 5, app.log.6 is deleted and app.log is kept; this covers every tag in
				// the directory.
				int dot = file.getName().lastIndexOf('.');
				String suffix = dot < 0 ? "" : file.getName().substring(dot + 1);
				if (suffix.matches("\\d+") && Integer.parseInt(suffix) > count)
				{
					file.delete();
				}
			}
		}
	}


	/**
	 * Opens the log file of the given tag, shifting the older files (tag.log.1 … tag.log.n) by one.
	 */
	public static synchronized void openLogFile(Context context, String tag) throws IOException
	{
		// Closes any earlier writer first, so at most one file is open at a time.
		closeLogFile();
		File dir = logDir(context);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("can not create " + dir);
		}
		File current = new File(dir, tag + ".log");
		// Shifts from the oldest down, so no file is overwritten before it moves. With fileCount
		// 2, tag.log.1 becomes tag.log.2, then tag.log becomes tag.log.1.
		for (int i = fileCount; i > 0; --i)
		{
			File older = new File(dir, tag + ".log" + (i == 1 ? "" : "." + (i - 1)));
			if (older.exists())
			{
				File target = new File(dir, tag + ".log." + i);
				target.delete();
				older.renameTo(target);
			}
		}
		// With no rotated files to keep, the loop moved nothing, so the old current file is
		// deleted rather than appended to.
		if (fileCount == 0)
		{
			current.delete();
		}
		fileWriter = new FileWriter(current, true);
	}


	public static synchronized void closeLogFile() throws IOException
	{
		if (fileWriter != null)
		{
			Writer writer = fileWriter;
			// Clears the field before closing, so log no longer sees this writer even if close
			// throws.
			fileWriter = null;
			writer.close();
		}
	}


	private static File logDir(Context context)
	{
		return new File(context.getFilesDir(), "logs");
	}


	private static void log(int level, String tag, String msg, Throwable t)
	{
		if (level < minLevel)
		{
			return;
		}
		// The stack trace is built once and shared by console and file output.
		String text = t == null ? msg : msg + "\n" + stackTrace(t);
		if (level >= consoleLevel)
		{
			Log.println(level, tag, text);
		}
		if (level >= fileLevel)
		{
			synchronized (Logger.class)
			{
				if (fileWriter != null)
				{
					try
					{
						// The level letter is taken from VVDIWEA at the level minus one, capped at
						// 7; for example, WARN (5) gives W.
						fileWriter.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + "VVDIWEA".charAt(
							Math.min(level, 7) - 1) + "/" + tag + ": " + text + "\n");
						fileWriter.flush();
					}
					catch (IOException e)
					{
						// Write failures are reported only to the console, so logging never throws
						// to callers.
						Log.e("Logger", "can not write log file", e);
					}
				}
			}
		}
	}


	private static String stackTrace(Throwable t)
	{
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
