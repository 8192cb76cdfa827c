/*
 * Shows a cancellable file-picker dialog that lists one directory at a time and reports the chosen
 * file's absolute path to a FileSelectListener. newInstance packs the title, the suffix filter and
 * the last remembered path into the fragment arguments; onCreateView reads them and loads the
 * first directory. loadDirectory rebuilds the shared entries list and swaps in a fresh
 * IconAdapter, which turns each entry into an IconView row. A tap on a directory reloads the list,
 * and a tap on a file stores its path in the preferences, notifies the listener and closes the
 * dialog. A long press offers view, delete and send actions for the entry.
 */
package org.obdarix.util.gui.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zaldaro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself as the grid's click, long-click and selection listener, so all row interaction
 * is handled in this class.
 */
public class FileBrowser extends DialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Argument keys, also used as the dialog title key and the start path key in the bundle built
     * by newInstance.
     */
    public static final String EXTRA_PATH = "com.zaldaro.EXTRA_PATH";
    public static final String TITLE = "com.zaldaro.TITLE";

    /**
     * The last-path key is used both in the preferences and, via EXTRA_PATH, in the arguments.
     */
    private static final String FILE_FILTER_KEY = "com.zaldaro.FileFilter";
    private static final String LAST_PATH_KEY = "com.zaldaro.LASTPATH";
    private static final String FILE_BROWSER_TAG = "com.zaldaro.FILE_BROWSER";

    private File currentDirectory;
    /**
     * Index 0 holds the parent of currentDirectory when it has one, followed by sorted directories
     * and then the files that pass the filter.
     */
    private ArrayList<File> entries;
    private GridView gridView;
    /**
     * Null means every file is listed; otherwise a file is listed only if its name ends with one
     * of these strings.
     */
    private String[] fileFilters;
    private String[] audioEndings;
    private String[] imageEndings;
    private String[] packageEndings;
    private String[] webTextEndings;
    private String[] textEndings;
    private String[] videoEndings;
    private String[] geoPositionEndings;
    private IconView selectedIcon;
    /**
     * Set only in newInstance; it is not put in the arguments, so it lives only on this instance.
     */
    FileSelectListener listener;
    private SharedPreferences preferences;
    /**
     * Defers the selection callback so it runs after the click handling that dismisses the dialog.
     */
    private Handler handler = new Handler();

    /**
     * setRetainInstance keeps this same object across configuration changes, which preserves the
     * listener and preferences that are held only in fields.
     */
    public static FileBrowser show(FragmentActivity activity, FileSelectListener listener, SharedPreferences preferences, String[] entryFilter, String title) {
        FileBrowser fileBrowser = newInstance(listener, preferences, entryFilter, title);
        fileBrowser.setRetainInstance(true);

        fileBrowser.show(activity.getSupportFragmentManager(), FILE_BROWSER_TAG);
        return fileBrowser;
    }

    public static FileBrowser newInstance(FileSelectListener listener, SharedPreferences preferences, String[] entryFilter, String title) {
        FileBrowser fileDialog = new FileBrowser();
        fileDialog.preferences = preferences;
        fileDialog.listener = listener;

        fileDialog.setCancelable(true);

        Bundle bundle = new Bundle();
        // An empty stored path is not put in the bundle, so onCreateView sees null and starts at
        // the root.
        String lastPath = preferences.getString(LAST_PATH_KEY, "");
        if (lastPath != null && lastPath.length() > 0) {
            bundle.putString(EXTRA_PATH, lastPath);
        }

        bundle.putString(TITLE, title);
        bundle.putStringArray(FILE_FILTER_KEY, entryFilter);

        fileDialog.setArguments(bundle);

        return fileDialog;
    }

    /**
     * loadDirectory runs before gridView exists, so it skips setting an adapter there; the adapter
     * is attached once below.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.file_browser, container, false);

        Dialog dialog = getDialog();
        Bundle args = getArguments();
        dialog.setTitle(args.getString(TITLE));

        entries = new ArrayList<File>();

        audioEndings = getResources().getStringArray(R.array.fileEndingAudio);
        imageEndings = getResources().getStringArray(R.array.fileEndingImage);
        packageEndings = getResources().getStringArray(R.array.fileEndingPackage);
        webTextEndings = getResources().getStringArray(R.array.fileEndingWebText);
        textEndings = getResources().getStringArray(R.array.fileEndingText);
        videoEndings = getResources().getStringArray(R.array.fileEndingVideo);
        geoPositionEndings = getResources().getStringArray(R.array.fileEndingGeoPosition);

        fileFilters = args.getStringArray(FILE_FILTER_KEY);

        String lastPath = args.getString(EXTRA_PATH);
        if(lastPath == null) {
        	loadDirectory(new File("/"));
        } else {
        	File lastPathDir = new File(lastPath);
        	// A stored path is usually a selected file, and loadDirectory opens that file's parent
        	// directory; a path that no longer exists falls back to the root.
        	if(lastPathDir.isDirectory() || lastPathDir.isFile()) {
        		loadDirectory(lastPathDir);
        	} else {
        		loadDirectory(new File("/"));
        	}
        	
        }
        
        gridView = new GridView(getActivity());
        gridView.setNumColumns(1);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemSelectedListener(this);
        gridView.setAdapter(new IconAdapter());

        return gridView;
    }

    /**
     * A file argument is replaced by its parent, e.g. "/sdcard/a.mp3" opens "/sdcard"; a null
     * argument leaves the current listing unchanged.
     */
    private synchronized void loadDirectory(File directory) {
        if (directory == null) {
            return;
        }

        currentDirectory = directory.isFile() ? directory.getParentFile() : directory;

        entries.clear();

        // The root's name is the empty string, so its full path "/" is used as the title instead.
        getDialog().setTitle((currentDirectory.getName().compareTo("") == 0)?currentDirectory.getPath():currentDirectory.getName());

        // The parent is added first, so it becomes the ".." row that getView detects at position
        // 0.
        if (currentDirectory.getParentFile() != null) {
            entries.add(currentDirectory.getParentFile());
        }

        File[] files = currentDirectory.listFiles();
        // listFiles returns null when the directory cannot be read, and the browser then jumps to
        // the root.
        if(files == null) {
        	loadDirectory(new File("/"));
        } else {
	
	        List<File> list = new LinkedList<File>();
	
	        for (File file : files) {
	            list.add(file);
	        }
	
	        // directories first, then by absolute path
	        Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}
	
	            public int compareFiles(File left, File right) {
	                return left.isDirectory() && right.isFile() ? -1 :
	                        right.isDirectory() && left.isFile() ? 1 :
	                                left.getAbsolutePath().compareTo(right.getAbsolutePath());
	            }
	        });
	
	        for (File file : list) {
	            if (file.isDirectory()) {
	                entries.add(file);
	            } else {
	                // Directories are never filtered. Matching is a case-sensitive suffix test, so
	                // with filter ".mp3" "song.mp3" is listed and "song.MP3" is not.
	                if (fileFilters != null) {
	                    for (String ending : fileFilters) {
	                        if (file.getName().endsWith(ending)) {
	                            entries.add(file);
	                            break;
	                        }
	                    }
	                } else {
	                    entries.add(file);
	                }
	            }
	        }
	
	        // A new adapter is set instead of notifying the old one; both adapters read the same
	        // entries list.
	        if (gridView != null) {
	            gridView.setAdapter(new IconAdapter());
	        }
    	} 
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId returns the position, so id indexes entries directly.
        final File file = entries.get((int) id);

        if (file.isDirectory()) {
            loadDirectory(file);
        } else {
        	// dismiss below runs first; the posted task then saves the path, so the next dialog
        	// opens in the same folder, and calls the listener.
        	handler.post(new Runnable() {
                public void run() {
                	String path = file.getAbsolutePath();

                	SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(LAST_PATH_KEY, path);
                    editor.commit();

					listener.onFileSelected(path);
                }
            });        	
        	
            dismiss();
        }
    }

    /**
     * The option index decides the action: 0 opens a viewer chooser, 1 deletes the file and
     * reloads its parent directory, 2 shares it. The parent is captured before any deletion.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	final File file = entries.get((int) id);
    	final File parentDirectory = file.getParentFile();
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setIcon(android.R.drawable.ic_menu_agenda);
        dialog.setItems(R.array.file_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	switch(item) {
	            	case(0): {
        	           	Intent intent = new Intent(Intent.ACTION_VIEW);
        		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		        // The MIME type comes from the suffix lists and is the empty string when
        		        // no list matches.
        		        intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
        		        startActivity(Intent.createChooser(intent, null));
        		        break;
	            	}
	            	case(1): {
            			file.delete();
            			loadDirectory(parentDirectory);
	            		break;
	            	}
	            	case(2): {
	            		Intent intent = new Intent(Intent.ACTION_SEND);
	        	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	        intent.setType(getMimeType(file));
	        	        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	        	        startActivity(Intent.createChooser(intent, null));
	            		break;
	            			
	            	}
            	}
            	dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();

        return true;
    }

    private String getMimeType(File file) {
        for (String ending : audioEndings) {
            if (file.getName().endsWith(ending)) {
                return "audio/*";
            }
        }

        for (String ending : packageEndings) {
            if (file.getName().endsWith(ending)) {
                return "archive/*";
            }
        }

        for (String ending : imageEndings) {
            if (file.getName().endsWith(ending)) {
                return "image/*";
            }
        }

        for (String ending : webTextEndings) {
            if (file.getName().endsWith(ending)) {
                return "text/html";
            }
        }

        for (String ending : textEndings) {
            if (file.getName().endsWith(ending)) {
                return "text/plain";
            }
        }

        for (String ending : videoEndings) {
            if (file.getName().endsWith(ending)) {
                return "video/*";
            }
        }

        for(String ending : geoPositionEndings) {
        	if(file.getName().endsWith(ending)) {
        		return "*/*";
        	}
        }
        
        return "";
    }

    public class IconAdapter extends BaseAdapter {
        public int getCount() {
            return entries.size();
        }

        public Object getItem(int position) {
            return entries.get(position);
        }

        public long getItemId(int position) {
            // Positions double as ids, which onItemClick and onItemLongClick rely on.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            File file = entries.get(position);

            int icon;
            String path;
            // Row 0 is the up entry when its file's parent differs from the current directory. In
            // "/sdcard/music", entry 0 is "/sdcard", whose parent "/" differs, so it is shown as
            // "..". At the root, entry 0 is a child whose parent equals "/", so it keeps its name.
            if (position == 0 && (file.getParentFile() == null || file.getParentFile().getAbsolutePath().compareTo(currentDirectory.getAbsolutePath()) != 0)) {
                icon = R.drawable.updirectory;
                path = new String("..");
            } else {
                icon = iconForPosition(position);
                path = file.getName();
            }

            IconView view;
            // Recycled rows are refilled through set_icon rather than rebuilt.
            if (convertView == null) {
                view = new IconView(getActivity(), icon, file, path);
            } else {
                view = (IconView) convertView;
                view.set_icon(getActivity(), icon, file, path);
            }

            return view;
        }

        /**
         * Uses the same suffix lists and order as getMimeType; directories always get the
         * directory icon, and unmatched files get the unknown icon.
         */
        private int iconForPosition(int position) {
            int icon;
            File file = entries.get(position);

            if (!file.isDirectory()) {
                for (String ending : audioEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.audio;
                    }
                }

                for (String ending : packageEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.archive;
                    }
                }

                for (String ending : imageEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.image;
                    }
                }

                for (String ending : webTextEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.webdoc;
                    }
                }

                for (String ending : textEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.text;
                    }
                }

                for (String ending : videoEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.video;
                    }
                }

                for (String ending : geoPositionEndings) {
                    if (file.getName().endsWith(ending)) {
                        return R.drawable.geoposition;
                    }
                }
                
                icon = R.drawable.unknown;
            } else {
                icon = R.drawable.directory;
            }

            return icon;
        }
    }

    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // Only the selected row scrolls its title; the previous row goes back to end-ellipsis
        // truncation.
        if (selectedIcon != null) {
            selectedIcon.stopMarquee();
        }

        if (view != null) {
            selectedIcon = (IconView) view;
            selectedIcon.startMarquee();
        }
    }

    public void onNothingSelected(AdapterView<?> adapter) {
        if (selectedIcon != null) {
            selectedIcon.stopMarquee();
            selectedIcon = null;
        }
    }

    /**
     * Receives the absolute path of the chosen file.
     */
    public interface FileSelectListener {
        public void onFileSelected(String fileName);
    }
}
