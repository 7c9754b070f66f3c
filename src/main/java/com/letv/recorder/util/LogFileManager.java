/*
 * Writes log lines to numbered HTML files inside a per-day yyyy_MM_dd folder under the log
 * directory. writeLog checks initialization, mounted external storage, the write ban and the
 * directory, then queues the line on a single-thread executor as a LogWriteTask. nextLogFile rolls
 * to a new file at 1,000,000 bytes and keeps only today's and yesterday's folders. trimLogs cuts
 * the directory back once it passes 8 MB, and startTimer runs PeriodicLogTask every 20 minutes.
 */
package com.letv.recorder.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogFileManager {

	static final String TAG = LogFileManager.class.getSimpleName();
	/**
	 * One worker thread, so queued writes run one at a time in submission order.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	Timer timer = null;
	String path = null;
	private boolean banWrite = false;

	public final void setBanWrite(boolean banWrite) {
		this.banWrite = banWrite;
	}

	/**
	 * Error and warning lines carry a level marker after the tag, while info and debug carry none.
	 * The color is handed to LogWriteTask together with the line.
	 */
	final void logError(String tag, String message) {
		writeLog("red", "[" + tag + "]" + "[ERROR]" + message);
	}

	final void logInfo(String tag, String message) {
		writeLog("green", "[" + tag + "]" + message);
	}

	final void logWarn(String tag, String message) {
		writeLog("orange", "[" + tag + "]" + "[WARN]" + message);
	}

	final void logDebug(String tag, String message) {
		writeLog("green", "[" + tag + "]" + message);
	}

	/**
	 * Each guard returns without queuing, so a line is dropped, not retried, when logging is
	 * uninitialized, storage is unmounted, writes are banned or the directory is missing.
	 */
	private void writeLog(String color, String log) {
		if (!LeLog.initialized) {
			Log.i(TAG, "注意,本地日志模块没有初始化呢!!");
			return;
		}
		if (!(Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED))) {
			LeLog.w(LogLevel.KLogConsoleOnly, TAG, "没有SD卡.........");
			return;
		}
		if (this.banWrite) {
			Log.i(TAG, "正在读取日志文件。禁止写");
			return;
		}
		if (getLogDir() == null) {
			Log.e(TAG, "创建日志文件夹失败！！！");
			return;
		}
		executor.execute(new LogWriteTask(this, log, color));
	}

	/**
	 * Picks a file in today's folder, named by a counter zero-padded to three digits. It returns
	 * null when the log directory is absent.
	 */
	final File nextLogFile() {
		File logDir = getLogDir();
		if (logDir == null || !logDir.exists()) {
			// sth wrong. do nothing
			return null;
		}

		String logFileName = null;
		// Runs the day-based cleanup on every pick, so each call also removes stale folders.
		deleteOldDirs();// 系统log文件夹只允许保留2天的
		File todayDir = getTodayDir();
		int maxCount = 0;
		File[] logs = todayDir.listFiles();// 获取今天的所有log文件
		if (logs != null && logs.length > 0) {
			List<File> logsList = Arrays.asList(logs);
			if (logsList.size() > 1) {
				// After sorting with FileNameComparator, the number in the first entry's name
				// becomes the current counter.
				sortFilesByName(logsList);
				logs = logsList.toArray(new File[0]);
			}
			String logName = logs[0].getName();
			// Takes the text before the first dot, so 003.html gives 003 and the counter 3. A name
			// that fails to parse leaves the counter at 0.
			String cntName = logName.substring(0, logName.indexOf("."));
			try {
				maxCount = Integer.parseInt(cntName);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Wrong cntName! : " + cntName);
			}

			// A file that has reached 1,000,000 bytes moves the counter on: 002.html at that size
			// yields 003.html, while a smaller file is reused.
			if (logs[0].length() >= 1000000L) {
				maxCount++;
			}
		}
		String count = String.valueOf(maxCount);// next counted log file
		// Pads to three digits, so count 7 gives 00 + 7 = 007.html. The counter must stay at 999
		// or below, since substring(4) on a three-character string throws.
		String count0 = "000".substring(count.length());
		logFileName = count0 + count + ".html";
		File logFile = new File(todayDir, logFileName);
		return logFile;
	}

	/**
	 * Creates today's folder if it is absent and returns it either way; callers treat a null
	 * listFiles as an empty folder.
	 */
	private File getTodayDir() {
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd");
		String today = formatter.format(now);
		File logDir = getLogDir();
		File todayDir = new File(logDir, today);
		if (!todayDir.exists()) {
			todayDir.mkdirs();
		}
		return todayDir;
	}

	public final String getPath() {
		return path;
	}

	/**
	 * Directories not named for today or yesterday are removed with their contents. Every other
	 * entry gets a plain delete, which removes loose files and fails on a non-empty kept folder.
	 */
	private void deleteOldDirs() {
		File logDir = getLogDir();// 获取SD卡或者系统data文件夹下的log
		if (logDir == null || !logDir.exists()) {
			// sth wrong. do nothing
			return;
		}

		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd");
		String today = formatter.format(now);
		String yesterday = getPreviousDay(today);
		File[] logs = logDir.listFiles();
		if (logs == null) {
			return;
		}
		for (File log : logs) {
			if (log.isDirectory() && !log.getName().contains(today)
					&& !log.getName().contains(yesterday)) {
				deleteRecursively(log);
			} else {
				log.delete();
			}
		}
	}

	/**
	 * Children go first because File.delete removes only empty directories.
	 */
	private static void deleteRecursively(File file) {
		if (file == null)
			return;

		if (file.exists()) {
			if (file.isDirectory()) {
				File[] lst = file.listFiles();
				if (lst != null) {
					for (File f : lst) {
						deleteRecursively(f);
					}
				}
				file.delete();
			} else {
				file.delete();
			}
		}
	}

	private static long getSize(File file) {
		if (file == null)
			return 0;
		long size = 0;
		if (file.isDirectory()) {
			File[] lst = file.listFiles();
			if (lst != null) {
				for (File f : lst) {
					size += getSize(f);
				}
			}
		} else {
			size += file.length();
		}
		return size;
	}

	/**
	 * Parses a yyyy_MM_dd string and steps back one day. Calendar rolls day 0 over, so the first
	 * of a month gives the last day of the previous month.
	 */
	private static String getPreviousDay(String date) {
		Calendar calendar = Calendar.getInstance();
		Date today = null;
		try {
			today = new SimpleDateFormat("yyyy_MM_dd").parse(date);
		} catch (ParseException e) {
			today = null;
			e.printStackTrace();
		}
		calendar.setTime(today);
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.get(Calendar.DAY_OF_MONTH) - 1); // 设置为前一天
		String yesterday = new SimpleDateFormat("yyyy_MM_dd").format(calendar
				.getTime()); // 得到前一天的时间
		calendar = null;
		return yesterday;
	}

	/**
	 * 返回log根目录
	 * 
	 * @return 返回log根目录
	 */
	private static File getLogRootDir() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 如果SD卡不可用则将log写到系统根目录下
			return Environment.getExternalStorageDirectory();
		}
		return Environment.getDataDirectory();
	}

	/**
	 * 按文件名进行排序
	 * 
	 * @param files
	 *            待排序文件列表
	 */
	private static void sortFilesByName(List<File> files) {
		java.util.Collections.sort(files, new FileNameComparator());
	}

	/**
	 * 判断sd卡上的空余空间是否足够
	 * 
	 * @return 余量不足20M时返回true，否则返回false
	 */
	private static boolean isStorageLow() {
		StatFs stat = new StatFs(getLogRootDir().getPath());
		long leftByte = 0;
		if (Build.VERSION.SDK_INT >= 18) {
			leftByte = stat.getAvailableBytes();
		} else {
			// API 18以下
			leftByte = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		}

		// 小于20M
		if (leftByte < 20 * 1024 * 1024) {
			return true;
		}
		return false;
	}

	/**
	 * 判断log目录下的文件总大小是否超过上限值(8M)
	 * 
	 * @return 超过上限时返回true，否则返回false
	 */
	private boolean isLogTooLarge() {
		File dirFile = getLogDir();
		final long logSum = getSize(dirFile);
		// The limit is 8 * 1024 * 1024 = 8,388,608 bytes, summed over the whole log directory
		// tree.
		return logSum > 1024 * 1024 * 8;
	}

	/**
	 * 尝试释放空间
	 * 
	 * @return 空间充足将返回true，否则返回false
	 */
	final boolean tryFreeSpace() {
		File dirFile = getLogDir();
		if (dirFile == null || !dirFile.exists()) {
			// sth wrong
			return false;
		}
		// 判断空间是否足够
		if (isStorageLow()) {
			Log.w(TAG, "there is no availabe free space and try to free space");
			deleteRecursively(getLogDir());

			// 再次判断空间是否足够
			if (isStorageLow()) {
				return false;
			} else {
				return true;
			}
		} else {
			trimLogs();
			return true;
		}
	}

	/**
	 * Keeps the first five files in sort order and deletes the rest of today's folder.
	 */
	private void deleteExcessFiles() {
		File todayDir = getTodayDir();
		File[] logs = todayDir.listFiles();
		if (logs != null) {
			List<File> logsList = Arrays.asList(logs);
			sortFilesByName(logsList);
			if (logsList.size() > 5) {
				int cntDiff = logsList.size();
				for (int i = 5; i < cntDiff; ++i) {
					Log.w(TAG,
							"try to delete file : "
									+ logsList.get(i).getAbsoluteFile());
					logsList.get(i).delete();
				}
			}
		}
	}

	/**
	 * 获取log目录
	 * 
	 * @return 返回log目录
	 */
	final File getLogDir() {
		// If the first mkdirs leaves no directory, creation is retried once under a temp subfolder
		// of the root. The result is returned even if that also fails, which is why nextLogFile
		// checks exists again.
		try {
			File logDir = new File(getLogRootDir(), LeLog.logDirPath);
			synchronized (this) {
				if (!logDir.exists()) {
					logDir.mkdirs();
				}

				if (!logDir.exists()) {
					// 创建log目录失败的特殊容错处理
					logDir = new File(getLogRootDir().getPath() + "/temp/",
							LeLog.logDirPath);
					logDir.mkdirs();
				}
			}
			return logDir;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Over 8 MB, every entry except folders named for today is removed first. Only if the
	 * directory is still over 8 MB are today's files cut back to five.
	 */
	final void trimLogs() {
		if (isLogTooLarge()) {
			Log.w(TAG, "the log size is > 8M, try to free log files");
			// 删除log文件夹
			Date now = new Date();
			String today = new SimpleDateFormat("yyyy_MM_dd").format(now);
			File[] logs = getLogDir().listFiles();
			for (File log : logs) {
				if (log.isDirectory() && !log.getName().contains(today)) {
					deleteRecursively(log);
				} else {
					log.delete();
				}
			}
			// 再次判断log大小
			Log.w(TAG, "old folders are deleted");
			if (isLogTooLarge()) {
				// 尝试删除多个log文件
				Log.w(TAG, "try to delete old log files");
				deleteExcessFiles();
			}
		}
	}

	// Starts the periodic timer (every 20 minutes) once per manager
	static void startTimer(LogFileManager manager) {
		synchronized (manager) {
			if (manager.timer == null) {
				manager.timer = new Timer();
				PeriodicLogTask task = new PeriodicLogTask(manager);
				// 1,200,000 ms is 20 minutes; the first run waits one full period.
				manager.timer.schedule(task, 1200000L, 1200000L);
			}
		}
	}

	// Appends the app and device info header to a log file buffer
	static void appendBaseInfo(StringBuffer buffer) {
		// Writes the header lines for package name, app version code, SDK version, manufacturer,
		// model and CPU ABIs, each followed by </br></br> for the HTML log.
		buffer.append("*************************\u57fa\u672c\u4fe1\u606f********************************</br></br>");
		buffer.append("***************\u5f53\u524d\u5e94\u7528\u7684\u5305\u540d:    "
				+ SystemUtils.getPackageName() + "</br></br>");
		buffer.append("***************\u5f53\u524d\u5e94\u7528\u7684\u7248\u672c:    "
				+ SystemUtils.getAPPVersion() + "</br></br>");
		buffer.append("***************\u4f7f\u7528SDK\u7684\u7248\u672c:    "
				+ SystemUtils.getSDKVersion() + "</br></br>");
		buffer.append("********************\u624b\u673a\u5382\u5546:    "
				+ SystemUtils.getPhoneName() + "</br></br>");
		buffer.append("*********************\u624b\u673a\u578b\u53f7:   "
				+ SystemUtils.getPhoneType() + "</br></br>");
		buffer.append("***********\u624b\u673a\u6240\u652f\u6301\u7684CPU\u7c7b\u578b:   "
				+ SystemUtils.getCPUType() + "</br></br>");
		buffer.append("****************************************************************");
	}
}
