/*
 * RecyclerView adapter with one item layout. Each holder inflates layoutRes, and binding delegates
 * to the subclass's bind with the element at that position in data. The list is held by reference,
 * so callers change it and then call a notify method.
 */
package androidx.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** 单布局列表适配器，子类在 bind 中填充条目。 */
public abstract class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    public final int layoutRes;
    public final ArrayList data;

    public ItemAdapter(int layoutRes, ArrayList data) {
        this.layoutRes = layoutRes;
        this.data = data;
    }

    public abstract void bind(ItemViewHolder holder, Object item);

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself, while parent still
        // supplies the layout params.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bind(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
