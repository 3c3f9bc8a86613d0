/*
 * Lists wallpaper URIs in a RecyclerView, loads each image with Glide and marks the one equal to
 * selectedWallpaper. The mark starts on the lock background stored by AppUtils.
 * setSelectedWallpaper redraws every row because the old and the new mark can be anywhere in the
 * list. URIs are only appended, each with a single insertion notice.
 */
package adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberen.applock.R;
import com.renberen.applock.activity.ThemePreview;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;

/**
 * Wallpaper images in the given item layout (ImageViews iv_wallpaper and iv_selected). The
 * current lock wallpaper is marked; a tap opens its preview.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {

    public final Activity activity;
    public final int itemLayout;
    public final List<Uri> wallpapers = new ArrayList<>();
    public Uri selectedWallpaper;

    public WallpaperAdapter(Activity activity, @LayoutRes int itemLayout) {
        this.activity = activity;
        this.itemLayout = itemLayout;
        selectedWallpaper = AppUtils.getLockBackground(activity);
    }

    public void addWallpaper(Uri uri) {
        wallpapers.add(uri);
        // The new URI is last, so its position is size minus one; after two earlier items that is
        // 2.
        notifyItemInserted(wallpapers.size() - 1);
    }

    /** Marks the given wallpaper; null marks none. */
    public void setSelectedWallpaper(Uri uri) {
        selectedWallpaper = uri;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return wallpapers.isEmpty();
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Uri uri = wallpapers.get(position);
        // Glide is tied to the activity, so loads stop with its lifecycle, and into() replaces any
        // load still pending on this reused ImageView.
        Glide.with(activity).load(uri).into(holder.image);
        // Uri.equals compares the whole URI, so the same image reached through a differently
        // written URI is not marked; a null selection marks no row.
        holder.selected.setVisibility(uri.equals(selectedWallpaper) ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final ImageView selected;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_wallpaper);
            selected = itemView.findViewById(R.id.iv_selected);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Ignores taps on rows whose position is not known yet or no longer exists.
                if (position != RecyclerView.NO_POSITION) {
                    ThemePreview.launch(activity, wallpapers.get(position));
                }
            });
        }
    }
}
