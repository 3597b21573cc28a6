/*
 * Reads and writes UTF-8 text files under the app's files directory and under the external storage
 * root. Objects other than strings are stored as JSON through the JacksonMapper and read back into
 * a given type. Private files resolve under the folder set by setPrivateCachePath. write and read
 * default to private files, while readAsString and exists use the plain root.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.os.Environment;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.commons.io.FileUtils;

/**
 * Files under the app's storage directory. A "private" file lies in the folder named by
 * setPrivateCachePath, or in the root while that is null.
 */
@Singleton
public class FileHelper {
	private static final String ENCODING = "UTF-8";

	private Application context;
	private JacksonMapper jacksonMapper;
	private String privateCachePath;

	@Inject
	public FileHelper(Application context, JacksonMapper jacksonMapper) {
		this.context = context;
		this.jacksonMapper = jacksonMapper;
	}

	public void setPrivateCachePath(String privateCachePath) {
		this.privateCachePath = privateCachePath;
	}

	private File file(String name, boolean isPrivate) {
		File root = Utils.getStorageDirectory(context);
		// Example: with privateCachePath "u1", a private "feed" resolves to root/u1/feed and a
		// non-private one to root/feed. With a null path, both resolve to root/feed.
		return new File(isPrivate && privateCachePath != null ? new File(root, privateCachePath) : root, name);
	}

	public void write(Object data, String name) throws IOException {
		write(data, name, true);
	}

	public void write(Object data, String name, boolean isPrivate) throws IOException {
		// A String is written exactly as given, not quoted as a JSON string.
		String text = data instanceof String ? (String) data : jacksonMapper.toJson(data);
		// commons-io creates any missing parent folders, such as the private folder.
		FileUtils.writeStringToFile(file(name, isPrivate), text, ENCODING);
	}

	public boolean tryWrite(Object data, String name, boolean isPrivate) {
		try {
			write(data, name, isPrivate);
			return true;
		} catch (IOException e) {
			// The exception is dropped; callers only learn whether the write succeeded.
			return false;
		}
	}

	/**
	 * A missing file gives a new empty instance of the type.
	 */
	public <T> T read(String name, Class<T> type) {
		return read(name, type, true);
	}

	public <T> T read(String name, Class<T> type, boolean isPrivate) {
		File file = file(name, isPrivate);
		try {
			if (!file.exists()) {
				// The type needs a no-argument constructor. setAccessible lets a private one be
				// used, and a type without one fails with a JacksonException that wraps the
				// reflection error.
				Constructor<T> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				return constructor.newInstance();
			}
			return jacksonMapper.fromJson(FileUtils.readFileToString(file, ENCODING), type);
		} catch (JacksonMapper.JacksonException e) {
			throw e;
		} catch (Exception e) {
			throw new JacksonMapper.JacksonException(e);
		}
	}

	public String readAsString(String name) throws IOException {
		return readAsString(name, false);
	}

	public String readAsString(String name, boolean isPrivate) throws IOException {
		return FileUtils.readFileToString(file(name, isPrivate), ENCODING);
	}

	public boolean exists(String name) {
		return file(name, false).exists();
	}

	public void delete(String name, boolean isPrivate) {
		FileUtils.deleteQuietly(file(name, isPrivate));
	}

	public long getFileLastModifiedTime(String name, boolean isPrivate) {
		// File.lastModified gives 0 for a missing file.
		return file(name, isPrivate).lastModified();
	}

	public boolean isExtStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public String readFromExternalStorage(String name) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// A missing file gives null instead of an exception.
		return file.exists() ? FileUtils.readFileToString(file, ENCODING) : null;
	}

	public void writeToExternalStorage(String data, String name) throws IOException {
		FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), name), data, ENCODING);
	}
}
