/*
 * Stream helpers for request handling: writers that report RuntimeExceptions as a false result,
 * in-memory GZIP compression, and reading of a POST request body. consumeInputStream parses
 * Content-Length and checks it against maxLength before reading. It then copies the whole stream
 * through transferInputStreamToOutputStream and requires the byte count to equal the header. Each
 * failure raises an InputStreamConsumptionException carrying its cause.
 */
package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.Throttler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public final class IOUtils {
	private static final String LOGGING_PREFIX = "uem       ";

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Shared by all calls, it limits the INFO log for length mismatches to what a Throttler with a
	 * 3600-second window allows; the exception is thrown either way.
	 */
	private static final Throttler ONCE_EVERY_HOUR = new Throttler(3600L, TimeUnit.SECONDS);

	private IOUtils() {

	}

	/**
	 * writes a string to the given PrintWriter, returns true if successful, does NOT throw an exception. IOExceptions are (temporarily) swallowed. See
	 * {@link PrintWriter#write(String)}
	 */
	public static boolean writeSafe(final PrintWriter printWriter, final String content, final boolean debug,
			final String label) {
		if (debug) {
			Logger.logDebugF(LOGGING_PREFIX, "IOUtils.writeSafe(printWriter: %s, content: '%s') - %s",
					Reflection.getObjectId(printWriter), content, label);
		}

		if (printWriter != null) {
			try {
				// PrintWriter.print reports I/O errors through checkError instead of throwing, and
				// that flag is not read here, so true means only that no RuntimeException
				// occurred.
				printWriter.print(content);

				return true;
			} catch (final RuntimeException rte) {
				logRuntimeException(rte, debug, label);

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * writes a byte array to the given OutputStream, returns true if successful. See {@link OutputStream#write(byte[])}
	 *
	 * @throws IOException
	 */
	public static boolean writeSafe(final OutputStream outputStream, final byte[] content, final boolean debug,
			final String label) throws IOException {
		// Unlike the PrintWriter variant, IOExceptions from the stream reach the caller; only
		// RuntimeExceptions become false, and a null stream also gives false without logging.
		if (outputStream != null) {
			try {
				outputStream.write(content);

				return true;
			} catch (final RuntimeException rte) {
				logRuntimeException(rte, debug, label);

				return false;
			}
		} else {
			return false;
		}
	}

	private static void logRuntimeException(final RuntimeException rte, final boolean debug, final String label) {
		if (debug) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, LOGGING_PREFIX, label, rte);
		}
	}

	public static byte[] gzip(final byte[] data, final boolean doGZip)
			throws IOException {
		// With doGZip false the same array is returned uncompressed.
		if (!doGZip) {
			return data;
		} else {
			GZIPOutputStream gzip = null;

			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				gzip = new GZIPOutputStream(out);

				gzip.write(data);
				// Closing finishes the deflater and writes the GZIP trailer, so it must come
				// before toByteArray or the result would be incomplete.
				gzip.close();

				return out.toByteArray();
			} finally {
				// Closes the stream when write failed; after the earlier close succeeded, this
				// second close does nothing.
				if (gzip != null) {
					try {
						gzip.close();
					} catch (final IOException ioEx) {
						// nothing to do here
					}
				}
			}
		}
	}

	public static byte[] consumeInputStream(final UemServletRequestWrapperInterface request,
			final boolean isDebug,
			final long maxLength) throws IOException, InputStreamConsumptionException {
		return consumeInputStream(request.getRequestInputStream(), isDebug, maxLength, request.getRequestMethod(),
				request.getRequestHeader("Content-Length"));
	}

	public static byte[] consumeInputStream(final InputStream in,
			final boolean isDebug, final long maxLength, final RequestMethod requestMethod,
			final String contentLengthHeaderValue) throws IOException, InputStreamConsumptionException {
		// so, we have to read the InputStream to its end, or exit out of it
		// if "maxLength" is set (i.e. if it's not negative)
		// also, we need to read it completely to transfer bytes to the right "receiver", wherever that is
		// and for this, the content-length header needs to match the actual length of the stream

		if (in == null || (requestMethod != null && requestMethod != RequestMethod.POST)) {
			// A null stream or a method other than POST yields an empty array without reading or
			// checking headers; a null method is treated like POST.
			return new byte[0];
		}

		// Throws before any byte is read when the header is missing or not an int.
		int contentLength = getRequestContentLength(contentLengthHeaderValue, isDebug);

		// Example: maxLength 1000 with header 5000 fails here with LIMIT_REACHED and the stream is
		// left unread; a negative maxLength disables both limit checks.
		if (maxLength > -1 && contentLength > maxLength) {
			throw new InputStreamConsumptionException(String.format("max. length of %d bytes reached", maxLength),
					InputStreamConsumptionException.ConsumptionCause.LIMIT_REACHED, isDebug);
		}

		if (isDebug) {
			Logger.logDebugF(LOGGING_PREFIX, "IOUtils.consumeInputStreamFully(in: %s, state, maxLength: %d", in,
					maxLength);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transferInputStreamToOutputStream(in, out, isDebug);

		int actualLength = out.size();

		// Example: header 100 and a body of 80 bytes throws CONTENT_LENGTH_HEADER_DIFFERS; a
		// negative header such as -5 always ends here, since the actual size is never negative.
		if (contentLength != actualLength) {
			if (ONCE_EVERY_HOUR.acquire()) {
				Logger.log(Logger.LogLevel.INFO,
						LOGGING_PREFIX,
						String.format(
								"IOUtils.consolidateContentLengthHeader: actual length '%d' does not match stated length '%d' - %s",
								actualLength, contentLength, ONCE_EVERY_HOUR.getHint()));

			}

			throw new InputStreamConsumptionException(
					String.format(
							"IOUtils.consumeInputStream: Given content-length '%d' does not match actual size of %d bytes.",
							contentLength, actualLength),
					InputStreamConsumptionException.ConsumptionCause.CONTENT_LENGTH_HEADER_DIFFERS, isDebug);
		}

		if (maxLength > -1 && actualLength > maxLength) {
			if (isDebug) {
				Logger.logDebugF(LOGGING_PREFIX, "max. length of %d bytes reached", maxLength);
			}

			throw new InputStreamConsumptionException(String.format("max. length of %d bytes reached", maxLength),
					InputStreamConsumptionException.ConsumptionCause.LIMIT_REACHED, isDebug);
		}

		return out.toByteArray();
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1 and closes the input stream in every case,
	 * but leaves the output stream open.
	 */
	public static void transferInputStreamToOutputStream(final InputStream is, final OutputStream out,
			final boolean isDebug)
			throws IOException {

		try {
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int count;

			while (true) {
				count = is.read(buf);

				if (isDebug) {
					Logger.logDebugF(LOGGING_PREFIX, "IOUtils.transferInputStreamToOutputStream: count: %d", count);
				}

				// A read of 0 bytes writes nothing and loops again.
				if (count < 0) {
					break;
				}

				out.write(buf, 0, count);
			}

		} finally {
			// A failed close is swallowed, so it never replaces an exception thrown by the copy
			// loop.
			try {
				is.close();
			} catch (final IOException ex) {
				// closing failed, only log it
				if (isDebug) {
					Logger.logException(Logger.LogLevel.DEBUG,
							LOGGING_PREFIX, "IOUtils.transferInputStreamToOutputStream: exception while closing InputStream",
							ex);
				}
			}
		}

	}

	private static int getRequestContentLength(final String contentLengthHeaderValue, final boolean isDebug)
			throws InputStreamConsumptionException {
		if (StringUtils.isNullOrEmpty(contentLengthHeaderValue)) {
			throw new InputStreamConsumptionException("Header Content-Length not found.",
					InputStreamConsumptionException.ConsumptionCause.NO_CONTENT_LENGTH_HEADER, isDebug);
		}

		try {
			// Values outside the int range, such as 3000000000, or with non-digit characters fail
			// here and become INVALID_CONTENT_LENGTH_HEADER.
			return Integer.parseInt(contentLengthHeaderValue);
		} catch (NumberFormatException numfex) {
			throw new InputStreamConsumptionException(
					String.format("Error while parsing integer value from header '%s' with value '%s'", "Content-Length",
							contentLengthHeaderValue),
					InputStreamConsumptionException.ConsumptionCause.INVALID_CONTENT_LENGTH_HEADER, isDebug);
		}
	}
}
