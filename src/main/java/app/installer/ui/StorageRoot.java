/*
 * Builds the list of storage locations to browse, each a path with a display label. The primary
 * external storage comes first, preceded by an all-storage entry when requested. On Android M and
 * later, children of the storage directory are added as well. On every version, the paths in the
 * SECONDARY_STORAGE variable follow.
 */
package app.installer.ui;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.lorbevel.software.easyapkinstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageRoot {
    public String path;
	public String label;

    public File getFile(){
        return new File(path);
    }

	public String getLabel() {
		return label;
	}

	public StorageRoot(String path, String label){
        this.path = path;
		this.label = label;
    }
	
	public static List<StorageRoot> listRoots(Context context, boolean all) {
		List<StorageRoot> files = new ArrayList<StorageRoot>();

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	File f = Environment.getExternalStorageDirectory();
	    	
	    	if(all)
	    		files.add(new StorageRoot(f.getPath(), context.getString(R.string.all)));
	    	
	    	files.add(new StorageRoot(f.getPath(), f.getPath() + "\n(" + context.getString(R.string.internalMemory) + ")"));
	    	
    	    boolean reachedStorage = false;

	    	try {
	    	    // walk up until the "storage" directory is reached
	    	    do {
	    	        // Example: /storage/emulated/0 climbs to /storage/emulated and then to
	    	        // /storage, whose path with slashes removed is storage. If no such ancestor
	    	        // exists, getParent eventually returns null, the File constructor throws, and
	    	        // the catch keeps the roots gathered so far.
	    	        f = new File(f.getParent());
	
	    	        if (f.getPath().replaceAll("/", "").equals("storage"))
	    	            reachedStorage = true;
	    	    } while (reachedStorage == false);
	
	    	    for (File file : f.listFiles()) {
	    	        // Keeps only entries whose File.length() exceeds 1024, and leaves out the
	    	        // primary storage path and its parent.
	    	        if (file.length() > 1024 && !file.getPath().equals(Environment.getExternalStorageDirectory().getPath()) && !file.getPath().equals(Environment.getExternalStorageDirectory().getParent())) {
	    	        	files.add(new StorageRoot(file.getPath(), file.getPath()));
	    	        }
	    	    }
	    	} catch (Exception e) {
	    	    e.printStackTrace();
	    	}
	    } else {
	    	if(all)
	    		files.add(new StorageRoot(Environment.getExternalStorageDirectory().getPath(), context.getString(R.string.all)));
	    		
	    	files.add(new StorageRoot(Environment.getExternalStorageDirectory().getPath(), Environment.getExternalStorageDirectory() + "\n(" + context.getString(R.string.internalMemory) + ")"));
	 	}
	    
	    // SECONDARY_STORAGE holds colon-separated paths. One containing extSdCard is labelled as
	    // external memory, and any other is labelled by its path alone.
	    if(System.getenv("SECONDARY_STORAGE") != null)
	    for(String s : System.getenv("SECONDARY_STORAGE").split(":")) {
	    	if(new File(s).length() > 1024) {
	    		if(s.contains("extSdCard"))
					files.add(new StorageRoot(s, s +  "\n(" + context.getString(R.string.externalMemory) + ")"));
				else
					files.add(new StorageRoot(s, s));
			}
	    }
	    
	    return files;
	}
}
