package com.caltanix.sdk.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Class for using internal storage.
 */
public class ObjectStorageUtils {

		/**
		 * Save an serializable object to internal storage by specific file name.
		 *
		 * @param object The serializable object will be saved.
		 * @param context The application context.
		 * @param fileName The name of the file to open; can not contain path separators.
		 */
		public static <T> void writeState(T object, @NonNull Context context, @NonNull String fileName) throws Exception {

				// always holds the outermost stream opened so far, so closing it flushes everything
				OutputStream outputStream = null;
				try {
						outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
						OutputStream buffer = new BufferedOutputStream(outputStream);
						outputStream = buffer;
						ObjectOutputStream output = new ObjectOutputStream(buffer);
						outputStream = output;

						// A non-serializable object throws here. The finally block still closes
						// the stream, and the exception propagates to the caller.
						output.writeObject(object);
				} finally {
						if (outputStream != null) {
								outputStream.close();
						}
				}
		}

		/**
		 * Load an serializable object from internal storage by specific file name.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to open; can not contain path separators.
		 */
		public static <T> T readState(@NonNull Context context, @NonNull String fileName) throws IOException, ClassNotFoundException {

				InputStream inputStream = null;
				InputStream buffer = null;
				ObjectInputStream input = null;

				try {
						// A missing file throws FileNotFoundException to the caller instead of
						// returning null.
						inputStream = context.openFileInput(fileName);
						buffer = new BufferedInputStream(inputStream);
						input = new ObjectInputStream(buffer);

						// The cast is unchecked; a stored object of another type fails only where
						// the caller uses it as T.
						return (T)input.readObject();
				} finally {
						if (inputStream != null) {
								inputStream.close();
						}

						if (buffer != null) {
								buffer.close();
						}

						if (input != null) {
								input.close();
						}
				}
		}

		/**
		 * Delete a file from the application's internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to delete; can not contain path separators.
		 */
		public static boolean deleteState(@NonNull Context context, @NonNull String fileName) {

				boolean result = false;
				try {
						// False when the file does not exist or deletion throws.
						result = context.deleteFile(fileName);
				} catch (Exception e) {
						e.printStackTrace();
				}
				return result;
		}

		/**
		 * Retrieve an string from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 * @param key This key is used to get the value from the file saved before.
		 * @param defaultValue  Value to return if this preference does not exist.
		 */
		public static String readStringState(@NonNull Context context,
		                                     @NonNull String fileName,
		                                     @NonNull String key,
		                                     @Nullable String defaultValue) {

				return readObjectState(context, fileName, key, defaultValue);
		}

		/**
		 * Retrieve an boolean from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 * @param key This key is used to get the value from the file saved before.
		 * @param defaultValue  Value to return if this preference does not exist.
		 */
		public static boolean readBooleanState(@NonNull Context context,
		                                       @NonNull String fileName,
		                                       @NonNull String key,
		                                       boolean defaultValue) {

				ObjectInputStream.GetField gf = readField(context, fileName);
				if (gf != null) {
						try {
								// An unknown key or a field of another type throws
								// IllegalArgumentException; it is caught and the default is kept.
								defaultValue = gf.get(key, defaultValue);
						} catch (Exception e) {
								e.printStackTrace();
						}
				}

				return defaultValue;
		}

		/**
		 * Retrieve an int from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 * @param key This key is used to get the value from the file saved before.
		 * @param defaultValue  Value to return if this preference does not exist.
		 */
		public static int readIntState(@NonNull Context context,
		                               @NonNull String fileName,
		                               @NonNull String key,
		                               int defaultValue) {

				ObjectInputStream.GetField gf = readField(context, fileName);
				if (gf != null) {
						try {
								defaultValue = gf.get(key, defaultValue);
						} catch (Exception e) {
								e.printStackTrace();
						}
				}

				return defaultValue;
		}

		/**
		 * Retrieve an long from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 * @param key This key is used to get the value from the file saved before.
		 * @param defaultValue  Value to return if this preference does not exist.
		 */
		public static long readLongState(@NonNull Context context,
		                                 @NonNull String fileName,
		                                 @NonNull String key,
		                                 long defaultValue) {

				ObjectInputStream.GetField gf = readField(context, fileName);
				if (gf != null) {
						try {
								defaultValue = gf.get(key, defaultValue);
						} catch (Exception e) {
								e.printStackTrace();
						}
				}

				return defaultValue;
		}

		/**
		 * Retrieve an float from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 * @param key This key is used to get the value from the file saved before.
		 * @param defaultValue  Value to return if this preference does not exist.
		 */
		public static float readFloatState(@NonNull Context context,
		                                   @NonNull String fileName,
		                                   @NonNull String key,
		                                   float defaultValue) {

				ObjectInputStream.GetField gf = readField(context, fileName);
				if (gf != null) {
						try {
								defaultValue = gf.get(key, defaultValue);
						} catch (Exception e) {
								e.printStackTrace();
						}
				}

				return defaultValue;
		}

		/**
		 * Retrieve an object from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 * @param key This key is used to get the value from the file saved before.
		 * @param defaultValue  Value to return if this preference does not exist.
		 */
		private static <T> T readObjectState(@NonNull Context context,
		                                     @NonNull String fileName,
		                                     @NonNull String key,
		                                     @Nullable T defaultValue) {

				// Every failure, whether no file, unreadable fields or a bad key, leaves
				// defaultValue as the result.
				ObjectInputStream.GetField gf = readField(context, fileName);
				if (gf != null) {
						try {
								defaultValue = (T)gf.get(key, defaultValue);
						} catch (Exception e) {
								e.printStackTrace();
						}
				}

				return defaultValue;
		}

		/**
		 * Retrieve an field from a file name in internal storage.
		 *
		 * @param context The application context.
		 * @param fileName The name of the file to retrieve; can not contain path separators.
		 */
		@Nullable
		private static ObjectInputStream.GetField readField(@NonNull Context context, @NonNull String fileName) {

				InputStream inputStream = null;
				InputStream buffer = null;
				ObjectInputStream input = null;

				ObjectInputStream.GetField gf = null;

				try {
						// Exceptions are printed and null is returned, so typed readers fall back
						// to their defaults.
						inputStream = context.openFileInput(fileName);
						buffer = new BufferedInputStream(inputStream);
						input = new ObjectInputStream(buffer);
						gf = input.readFields();
				} catch (Exception e) {
						e.printStackTrace();
				} finally {

						// Only the file stream is closed here; the wrapping streams hold no other
						// resources.
						if (inputStream != null) {
								try {
										inputStream.close();
								} catch (IOException e) {
										e.printStackTrace();
								}
						}
				}
				return gf;
		}
}
