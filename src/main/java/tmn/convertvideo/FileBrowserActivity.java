/*
 * Lets the user browse storage and hands a chosen path back to the caller with RESULT_OK. The
 * intent action picks file mode or folder mode. In folder mode the select button returns the
 * folder now shown, and tapping a file does nothing. showDir rebuilds the entries and the adapter
 * together, so a list position indexes both, and current tracks the folder that the button
 * returns.
 */
package tmn.convertvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file (SELECT_FILE_ACTION) or a folder (SELECT_DIRECTORY_ACTION), starting in the folder
 * given as directoryPath. Back cancels.
 */
public class FileBrowserActivity extends Activity {

	private File current;

	/**
	 * Files behind the list rows, in the same order, with the parent first when there is one, so a
	 * clicked position indexes this list directly.
	 */
	private List<File> entries = new ArrayList<File>();

	private boolean select_dir;

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser);

		// Any other action, or none, gives file mode.
		select_dir = "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION"
				.equals(getIntent().getAction());

		String start = getIntent().getStringExtra(
				"ua.com.vassiliev.androidfilebrowser.directoryPath");
		// A missing extra, or a path that isn't an existing folder, falls back to external
		// storage.
		current = start == null ? null : new File(start);
		if (current == null || !current.isDirectory()) {
			current = Environment.getExternalStorageDirectory();
		}

		Button btn = (Button) findViewById(R.id.selectdirbtn);
		btn.setVisibility(select_dir ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWith("ua.com.vassiliev.androidfilebrowser.directoryPathRet", current);
			}

		});

		list = (ListView) findViewById(R.id.filelist);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = entries.get(position);
				// Folders open in both modes; a file is returned only in file mode and is ignored
				// in folder mode.
				if (f.isDirectory()) {
					showDir(f);
				} else if (!select_dir) {
					finishWith("ua.com.vassiliev.androidfilebrowser.filePathRet", f);
				}
			}

		});

		showDir(current);
	}

	/**
	 * Lists the folder's entries, the way up first, then folders and files by name.
	 */
	private void showDir(File dir) {
		current = dir;
		setTitle(dir.getPath());
		entries.clear();
		List<String> names = new ArrayList<String>();
		// The filesystem root has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a folder that can't be read, which then shows only the ".."
		// row.
		File[] files = dir.listFiles();
		if (files != null) {
			// Files compare by pathname, so folders and files are sorted together, not grouped; a
			// trailing "/" marks folders in their labels.
			Arrays.sort(files);
			for (File f : files) {
				entries.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	private void finishWith(String extra, File f) {
		// The returned path is absolute even if the start folder was given as a relative path.
		setResult(RESULT_OK, new Intent().putExtra(extra, f.getAbsolutePath()));
		finish();
	}
}
