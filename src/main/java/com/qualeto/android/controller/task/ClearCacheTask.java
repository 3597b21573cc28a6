/*
 * Deletes every file under the app storage directory and all its subdirectories, except files
 * whose name matches the user info file or an entry of the extra_undeletable_filenames resource
 * array. The directories themselves are left in place.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

import roboguice.util.SafeAsyncTask;

/**
 * Clear cached data, keeping the user info file and the files listed as undeletable in resources.
 *
 */
public abstract class ClearCacheTask extends SafeAsyncTask<Void> {

	private Context context;
	
	public ClearCacheTask(Context context) {
		this.context = context;
	}
	
	@Override
	public Void call() throws Exception {
		final List<String> undeletableFileNames = new ArrayList<String>();
		undeletableFileNames.add(BaseUserService.APP_USER_INFO_FILENAME);
		undeletableFileNames.addAll(Arrays.asList(context.getResources().getStringArray(R.array.extra_undeletable_filenames)));
		
		// Names are matched bare, so a protected name is kept in any subdirectory; the DIRECTORY
		// filter makes the listing descend into every subdirectory.
		Collection<File> cacheFiles = FileUtils.listFiles(Utils.getStorageDirectory(context), new IOFileFilter() {
			@Override
			public boolean accept(File file) {
				return !undeletableFileNames.contains(file.getName());
			}

			@Override
			public boolean accept(File dir, String name) {
				return !undeletableFileNames.contains(name);
			}
		}, DirectoryFileFilter.DIRECTORY);
		
		for(File file : cacheFiles) {
			// deleteQuietly ignores failures, so a file that can't be removed is skipped without
			// stopping the loop.
			FileUtils.deleteQuietly(file);
		}
		return null;
	}
}
