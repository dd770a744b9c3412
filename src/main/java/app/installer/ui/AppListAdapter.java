/*
 * Binds AppEntry items to rows of an Android list, filling a name, a size line and an icon for
 * each row. getView reuses rows through a ViewHolder kept in each row's tag. It caches each
 * entry's icon on the entry itself, so the package manager is asked at most once per entry.
 * ApkFileInfo entries replace the plain name and size with a display name and a line of version,
 * status and size. Any exception while binding a row is caught and logged, and the first one is
 * also shown as a toast.
 */
package app.installer.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbevel.software.easyapkinstaller.Main;
import com.lorbevel.software.easyapkinstaller.Pref;
import com.lorbevel.software.easyapkinstaller.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter{
	public int layoutId;
	public List<AppEntry> items;
	public Context context;
	public ViewHolder holder;
	/**
	 * Set after the first binding error, so later failures are only logged and no more toasts
	 * stack up.
	 */
	public boolean errorShown;
	
	public AppListAdapter(Context context, int layoutId, List items) {
		super(context, layoutId, items);
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
	}

	public AppListAdapter(Main main) {
		this(main, R.layout.list_file, main.apkList);
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// holder is a field shared by every call. It is reset here, then taken either from a
			// newly inflated row or from the tag of a recycled one.
			holder = null;
			
			if (convertView == null) {
            	holder = new ViewHolder();
            	
    			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = li.inflate(layoutId, parent, false);
    		
    			holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
    			holder.infoView = (TextView) convertView.findViewById(R.id.txt_info);
    			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
    			
    			// Text colours are chosen only when a row is inflated, so a recycled row keeps the
    			// theme that was active when it was created.
    			if(Pref.getString("theme", "light").equals("light")) {
	    			holder.nameView.setTextColor(Color.rgb(117,117,117));
	    			holder.infoView.setTextColor(Color.rgb(117,117,117));
	    		} else {
	    			holder.nameView.setTextColor(Color.rgb(190,190,190));
	    			holder.infoView.setTextColor(Color.rgb(190,190,190));
	    		}
    			
    			convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
			
			AppEntry entry = items.get(position);
			
			if (entry != null) {
				// The icon view's tag holds the package whose icon was last drawn into it, so a recycled
				// row that already shows this package's icon skips the icon work.
				if(holder.iconView.getTag() == null || !holder.iconView.getTag().equals(entry.packageName)) {
				
					Drawable dr = null;
					
					if(!entry.iconLoaded) {
						ApplicationInfo ai = null;
						
						try {
							ai = Main.obtainPackageManager(null).getApplicationInfo(entry.packageName, 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						// Marked loaded even when the lookup failed, so a missing package is not
						// queried again; its icon then stays null and the no_image placeholder is
						// drawn.
						entry.iconLoaded = true;
						
						if(ai != null) {
							entry.icon = ai.loadIcon(Main.obtainPackageManager(null));
							dr = entry.icon;
						}
					} else dr = entry.icon;
					
					if(dr != null) holder.iconView.setImageDrawable(dr);
					else holder.iconView.setImageResource(R.drawable.no_image);
					
					holder.iconView.setTag(entry.packageName);
				}
				
				if (holder.nameView != null) {
	                holder.nameView.setText(entry.label);
	            }
	            if (holder.infoView != null) {
	            	holder.infoView.setText(Main.formatSize(entry.size, true));
	            }
	            // These two calls overwrite the generic name and size that were set just above.
	            if (entry instanceof ApkFileInfo) {
	            	// An APK file: its shown name, then its version, install status and size
	            	ApkFileInfo apk = (ApkFileInfo) entry;
	            	holder.nameView.setText(apk.getDisplayName());
	            	holder.infoView.setText(apk.versionName + " | " + apk.statusText + " | " + Main.formatSize(apk.size, true));
	            }
	             
			}
			
		} catch(Exception e) {
			
			if(!errorShown) {
				Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
				errorShown = true;
			}
			
			e.printStackTrace();
		}
		
		// After a caught exception this still returns convertView, whether it was newly inflated,
		// recycled or left as passed in.
		return convertView;
	}
	
	public static class ViewHolder {
        public TextView nameView;
        public TextView infoView;
        public ImageView iconView;
    }
}
