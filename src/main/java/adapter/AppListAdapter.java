package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.applock.R;
import com.renberen.applock.model.LockInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * LockInfo rows: an app row shows its name, icon and lock state, a category row its label. The
 * full list is kept in allItems; items holds the rows that pass the name filter.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    public interface AppItemListener {
        void onItemClick(View view, LockInfo lockInfo);

        boolean onItemLongClick(View view, LockInfo lockInfo);
    }

    public final Context context;
    public final List<LockInfo> allItems = new ArrayList<>();
    public final List<LockInfo> items = new ArrayList<>();
    public AppItemListener listener;
    public String query;

    public AppListAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setListener(AppItemListener listener) {
        this.listener = listener;
    }

    public void setItems(List<LockInfo> lockInfos) {
        allItems.clear();
        allItems.addAll(lockInfos);
        applyFilter();
    }

    /**
     * Adds the row in name order before the category rows. A row of the same package is
     * overwritten when replace is set, and otherwise kept.
     */
    public void addItem(LockInfo lockInfo, boolean replace) {
        int index = indexOf(allItems, lockInfo.getPackageName());
        if (index >= 0) {
            if (!replace) return;
            allItems.set(index, lockInfo);
        } else {
            int position = 0;
            while (position < allItems.size()) {
                LockInfo row = allItems.get(position);
                if (isCategory(row)
                        || row.getAppName().compareToIgnoreCase(lockInfo.getAppName()) > 0) break;
                position++;
            }
            allItems.add(position, lockInfo);
        }
        applyFilter();
    }

    /** Removes the row of the same package. */
    public void removeItem(LockInfo lockInfo) {
        int index = indexOf(allItems, lockInfo.getPackageName());
        if (index >= 0) {
            allItems.remove(index);
            applyFilter();
        }
    }

    /** Redraws the shown row of the same package. */
    public void updateItem(LockInfo lockInfo) {
        int index = indexOf(lockInfo);
        if (index >= 0) notifyItemChanged(index);
    }

    /** Position among the shown rows of the row with the same package, or -1. */
    public int indexOf(LockInfo lockInfo) {
        return indexOf(items, lockInfo.getPackageName());
    }

    public List<LockInfo> applySensitiveCategory() {
        return applyCategory(true);
    }

    public List<LockInfo> applyGeneralCategory() {
        return applyCategory(false);
    }

    /**
     * Locks every sensitive (or regular) app, or unlocks them all when all are locked already.
     * Returns the rows whose lock state changed.
     */
    private List<LockInfo> applyCategory(boolean sensitive) {
        boolean allLocked = true;
        for (LockInfo info : allItems) {
            if ((sensitive ? info.isSensitive() : info.isRegular()) && !info.isLocked()) {
                allLocked = false;
                break;
            }
        }
        List<LockInfo> changed = new ArrayList<>();
        for (LockInfo info : allItems) {
            if ((sensitive ? info.isSensitive() : info.isRegular()) && info.isLocked() == allLocked) {
                info.setLocked(!allLocked);
                changed.add(info);
            }
        }
        notifyDataSetChanged();
        return changed;
    }

    /** Shows the rows whose name contains the query, case ignored; null shows all. */
    public void filter(String query) {
        this.query = query;
        applyFilter();
    }

    public void clearFilter() {
        filter(null);
    }

    private void applyFilter() {
        items.clear();
        String lowerQuery = query == null ? null : query.toLowerCase(Locale.getDefault());
        for (LockInfo info : allItems) {
            if (lowerQuery == null
                    || info.getAppName().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                items.add(info);
            }
        }
        notifyDataSetChanged();
    }

    /** True when there are no app rows (category rows aside), whatever the filter. */
    public boolean isEmpty() {
        for (LockInfo info : allItems) {
            if (!isCategory(info)) return false;
        }
        return true;
    }

    /** The locked app rows (category rows are never locked). */
    public ArrayList<LockInfo> getSelectedPackages() {
        ArrayList<LockInfo> selected = new ArrayList<>();
        for (LockInfo info : allItems) {
            if (info.isLocked()) selected.add(info);
        }
        return selected;
    }

    private static boolean isCategory(LockInfo info) {
        return info.isSensitiveCategory() || info.isGeneralCategory();
    }

    private static int indexOf(List<LockInfo> list, String packageName) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPackageName().equals(packageName)) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LockInfo info = items.get(position);
        if (isCategory(info)) {
            holder.name.setText(info.isSensitiveCategory()
                    ? R.string.category_sensitive_apps : R.string.category_general_apps);
            holder.icon.setImageResource(R.drawable.ic_lock);
            holder.lock.setVisibility(View.INVISIBLE);
        } else {
            holder.name.setText(info.getAppName());
            holder.icon.setImageDrawable(null);
            info.loadIconInto(holder.icon);
            holder.lock.setVisibility(View.VISIBLE);
            holder.lock.setAlpha(info.isLocked() ? 1f : 0.2f);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;
        public final ImageView lock;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
            lock = itemView.findViewById(R.id.iv_lock);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, items.get(position));
                }
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                return listener != null && position != RecyclerView.NO_POSITION
                        && listener.onItemLongClick(v, items.get(position));
            });
        }
    }
}
