/*
 * Turns a list of albums into rows showing the cover, title and photo count. Each row is inflated
 * once, and its three views are cached in an AlbumViewHolder kept in the view's tag, so recycled
 * rows skip the lookups.
 */
package org.obdarix.photopicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unnamed.ImageLoader;
import com.zaldaro.R;

public class AlbumArrayAdapter extends ArrayAdapter<Album> {
    
    private LayoutInflater inflater;
    private Context context;
    
    public AlbumArrayAdapter(Context context, int resource, List<Album> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        AlbumViewHolder holder;
        
        if (v == null) {
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; the list attaches the row itself.
            v = inflater.inflate(R.layout.view_album_list_item, parent, false);
            
            holder = new AlbumViewHolder();
            holder.coverView = (ImageView) v.findViewById(R.id.imageView_cover_photo);
            holder.nameView = (TextView) v.findViewById(R.id.textView_name);
            holder.countView = (TextView) v.findViewById(R.id.textView_count);
            
            v.setTag(holder);
        } else {
            holder = (AlbumViewHolder) v.getTag();
        }
        
        Album a = getItem(position);
        
        // load() clears the picture and records the URL, null included, so a recycled row drops
        // the previous cover and any load still running for it.
        ImageLoader.load(holder.coverView, a.getCoverUrl());
        
        holder.nameView.setText(a.getTitle());
        
        // Only a count of exactly 1 takes the singular string; counts such as 0 or 5 take the
        // plural string.
        if (a.getPhotoCount() == 1) {
            holder.countView.setText(a.getPhotoCount() + " " + context.getString(R.string.photo));
        } else {
            holder.countView.setText(a.getPhotoCount() + " " + context.getString(R.string.photos));
        }
        
        return v;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    static class AlbumViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView countView;
    }
}
