/*
 * Shows profiles in a RecyclerView and passes three row gestures to one ProfileItemListener: tap,
 * long press and the menu button. setItems replaces the list whole, and removeItem shrinks it one
 * row at a time. Each handler looks up its profile from the holder's current adapter position
 * rather than the position it was bound at, so taps still reach the right profile after rows above
 * it are removed.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.applock.R;
import com.renberen.applock.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile rows: a tap activates, the menu button opens the profile's menu. The built-in general
 * and sensitive profiles show fixed labels and no menu button.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    public interface ProfileItemListener {
        void onProfileMenu(View view, Profile profile);

        void onProfileActivate(View view, Profile profile);

        boolean onProfileLongClick(View view, Profile profile);
    }

    /**
     * Rows in display order; bound and clicked positions index straight into this list.
     */
    public final List<Profile> items = new ArrayList<>();
    /**
     * May be null; every handler then does nothing, and a long press reports that it was not
     * handled.
     */
    public ProfileItemListener listener;

    public void setListener(ProfileItemListener listener) {
        this.listener = listener;
    }

    public void setItems(List<Profile> profiles) {
        items.clear();
        items.addAll(profiles);
        notifyDataSetChanged();
    }

    /** Removes the row with the same profile id. */
    public void removeItem(Profile profile) {
        for (int i = 0; i < items.size(); i++) {
            // Profiles match by id, not by object, so a copy of a shown profile still removes its
            // row; only the first match is removed.
            if (items.get(i).getProfileId() == profile.getProfileId()) {
                items.remove(i);
                // notifyItemRemoved rather than a full refresh lets RecyclerView animate just this
                // row and shift the rows below it up by one.
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Profile profile = items.get(position);
        if (profile.isGeneralProfile()) {
            holder.name.setText(R.string.category_general_apps);
        } else if (profile.isSensitiveProfile()) {
            holder.name.setText(R.string.category_sensitive_apps);
        } else {
            holder.name.setText(profile.getProfileName());
        }
        // The else branch must set VISIBLE again because holders are reused. GONE also frees the
        // button's space in built-in rows.
        boolean builtIn = profile.isGeneralProfile() || profile.isSensitiveProfile();
        holder.menu.setVisibility(builtIn ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final View menu;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_profile_name);
            menu = itemView.findViewById(R.id.btn_menu);
            itemView.setOnClickListener(v -> {
                // NO_POSITION comes back while the row is being removed or before layout, and
                // indexing items with it would throw.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onProfileActivate(v, items.get(position));
                }
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                return listener != null && position != RecyclerView.NO_POSITION
                        && listener.onProfileLongClick(v, items.get(position));
            });
            menu.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onProfileMenu(v, items.get(position));
                }
            });
        }
    }
}
