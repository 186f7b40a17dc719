/*
 * Static logging entry points whose bodies are all empty, so every call returns at once and its
 * arguments are ignored. Messages passed here from the timer, the support mailer and the wake lock
 * helper produce no output.
 */
package com.norvovio.core.util;

import android.util.LogPrinter;

public class Logger {

	private static LogPrinter printer = null;

	public static void logError(String message) {
	}

	public static void logInfo(String string) {
	}

	public static void logInfo(String string, String extras) {
	}

	public static void log(String tag, String message) {
	}

	public static void logDebug(String message) {
	}

	public static void logDebug(String tag, String message) {
	}

	public static void logWarning(String message, Throwable e) {
	}

	public static void logInfo(String string, String extras, Throwable e) {
	}

	public static void logInfo(String string, Throwable e) {
	}

	public static void logWarning(String string, String extras) {
	}

	public static void logWarning(String string) {
	}

	public static void logWarning(String string, String extras, Throwable e) {
	}

	public static void logError(String string, String extras) {
	}
}
