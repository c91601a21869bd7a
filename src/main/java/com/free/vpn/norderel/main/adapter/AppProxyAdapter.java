package com.free.vpn.norderel.main.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.free.fast.swift.vpn.status.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * List of apps with selection toggles. Callers must call notifyDataSetChanged after setData or the
 * bulk select methods.
 */
public final class AppProxyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public final List<AppItem> items;
    /**
     * Receives an item's data and its new selection state after each tap; it may be null.
     */
    public Function2<Object, ? super Boolean, Unit> itemSelectClick;

    public AppProxyAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
    }

    public final Context getContext() {
        return this.context;
    }

    @SuppressWarnings("unchecked")
    public final Function2<Object, Boolean, Unit> getItemSelectClick() {
        return (Function2<Object, Boolean, Unit>) this.itemSelectClick;
    }

    public final void setItemSelectClick(Function2<Object, ? super Boolean, Unit> itemSelectClick) {
        this.itemSelectClick = itemSelectClick;
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(Context context, ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.layout_app_proxy_item, parent, false));
        }

        public final void bindData(AppItem info) {
            TextView textView = (TextView) this.itemView.findViewById(com.free.vpn.norderel.R.id.textTitle);
            textView.setText(info.getTitle());
            ImageView imageView = (ImageView) this.itemView.findViewById(com.free.vpn.norderel.R.id.imageSelect);
            imageView.setSelected(info.isSelected());
            // A null icon clears the image, so a recycled holder does not keep another app's icon.
            View view = this.itemView;
            ((ImageView) view.findViewById(com.free.vpn.norderel.R.id.imageAppIcon)).setImageDrawable(info.getIcon());
        }
    }

    public final void setData(List<AppItem> data) {
        this.items.clear();
        // Items are copied in title order, which findItemByAlphabet depends on.
        this.items.addAll(CollectionsKt.sortedWith((Iterable) data, (Comparator) new TitleComparator()));
    }

    /**
     * Returns the first index whose title starts at or after ch, or -1 when the list is empty or
     * no title qualifies.
     */
    public final int findItemByAlphabet(char ch) {
        if (this.items.isEmpty()) {
            return -1;
        }
        int index = 0;
        // '#' maps to the character right after 'Z'
        char search = ch == '#' ? '[' : ch;
        for (AppItem item : this.items) {
            String title = item.getTitle();
            boolean emptyTitle = true;
            if (title.length() != 0) {
                emptyTitle = false;
            }
            // Empty titles are skipped, and the comparison is by raw char code, so it is
            // case-sensitive.
            if (!emptyTitle && Intrinsics.compare(item.getTitle().charAt(0), search) >= 0) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static final class AppItem {
        public final Object data;
        public final Drawable icon;
        public boolean selected;
        public final String title;

        public AppItem(String title, Drawable icon, boolean selected, Object data) {
            this.title = title;
            this.icon = icon;
            this.selected = selected;
            this.data = data;
        }

        public final Drawable getIcon() {
            return this.icon;
        }

        public final String getTitle() {
            return this.title;
        }

        public final boolean isSelected() {
            return this.selected;
        }

        public final Object getData() {
            return this.data;
        }

        public final void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public final boolean isAllSelect() {
        List<AppItem> itemList = this.items;
        // An empty list counts as all selected.
        if ((itemList instanceof Collection) && itemList.isEmpty()) {
            return true;
        }
        Iterator<AppItem> it = itemList.iterator();
        do {
            if (!it.hasNext()) {
                return true;
            }
        } while (it.next().isSelected());
        return false;
    }

    public final void selectAll() {
        for (AppItem item : this.items) {
            item.setSelected(true);
        }
    }

    public final void unSelectAll() {
        for (AppItem item : this.items) {
            item.setSelected(false);
        }
    }

    public final List<Object> selectItems() {
        Iterable<AppItem> source = this.items;
        ArrayList<AppItem> selected = new ArrayList<>();
        for (AppItem element : source) {
            if (element.isSelected()) {
                selected.add(element);
            }
        }
        // Keeps the data objects of selected items in list order.
        ArrayList<Object> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selected, 10));
        for (AppItem it : selected) {
            result.add(it.getData());
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(this.context, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder childHolder, int position) {
        final AppItem item = this.items.get(position);
        if (childHolder instanceof ItemHolder) {
            final ItemHolder holder = (ItemHolder) childHolder;
            holder.bindData(item);
            // The listener is replaced on each bind so that it refers to the item currently shown.
            childHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // The item is toggled and rebound first, so the callback sees the new state.
                    item.setSelected(!item.isSelected());
                    holder.bindData(item);
                    Function2<Object, Boolean, Unit> itemSelectClick = AppProxyAdapter.this.getItemSelectClick();
                    if (itemSelectClick != null) {
                        Unit unit = itemSelectClick.invoke(item.getData(), Boolean.valueOf(item.isSelected()));
                    }
                }
            });
        }
    }
}
