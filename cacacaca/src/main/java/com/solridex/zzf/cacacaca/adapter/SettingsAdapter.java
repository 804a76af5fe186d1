/*
 * Shows a list of SettingsItem entries as icon-and-title rows in a RecyclerView, and styles each
 * row by an integer role passed at construction. onBindViewHolder fills each row from the list and
 * passes row taps to the listener registered through setOnItemClickListener. It also hides the
 * divider on the final row and, for role 0, greys out the items whose own position value is 0, 2,
 * 7 or 9. Register the listener before any row can be tapped, because the tap handler calls it
 * directly.
 */
package com.solridex.zzf.cacacaca.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.bean.SettingsItem;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row; each setOnItemClickListener call replaces it.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private List<SettingsItem> list;
    /**
     * Chooses row styling in onBindViewHolder: role 2 shows third_layout on the final row, role 0
     * greys out certain items, and any other value leaves third_layout INVISIBLE on the final row.
     */
    private int role;

    public SettingsAdapter(List<SettingsItem> list, int role) {
        this.list = list;
        this.role = role;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.settings_adapter_item,
                        parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        SettingsItem settingsItem = list.get(position);
        holder.iv_img.setImageResource(settingsItem.getIconRes());
        holder.tv_title.setText(settingsItem.getName());
        holder.itemView.setOnClickListener((view)-> {
            Toast.makeText(view.getContext(), settingsItem.getName(), Toast.LENGTH_SHORT).show();
        });

        // 最后一项隐藏分隔线，角色为2时显示third_layout
        if (position == getItemCount() - 1) {
            holder.line.setVisibility(View.GONE);
            if(role == 2) {
                holder.third_layout.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE keeps the layout's space, while GONE below removes it, so the final
                // row keeps the gap for roles other than 2.
                holder.third_layout.setVisibility(View.INVISIBLE);
            }
        }else {
            // Rows are recycled, so each branch sets both line and third_layout; a row bound last
            // earlier would otherwise keep its hidden divider here.
            holder.third_layout.setVisibility(View.GONE);
            holder.line.setVisibility(View.VISIBLE);
        }

        //为item设置点击事件监听器
        holder.itemView.setOnClickListener(v -> {
            // Reports the position captured when the row was bound.
            listener.onItemClick(v, position);
        });

        // 角色为0时，第1,第3,第8,第10项置灰且不可点击
        if(role == 0) {
            // The test reads the item's own getPosition value, not the adapter position, so
            // greying follows the item data rather than its place in the list.
            if (settingsItem.getPosition() == 0 || settingsItem.getPosition() == 2
                    || settingsItem.getPosition() == 7
                    || settingsItem.getPosition() == 9) {
                holder.iv_img.setImageResource(R.mipmap.ic_settings3_gray);
                holder.tv_title.setTextColor(
                        holder.tv_title.getContext().getResources().getColor(R.color.very_light_gray));
                holder.iv_right.setImageResource(R.mipmap.ic_right_arrow_light);
                // This must come after setOnClickListener above, because setting a click listener
                // makes the view clickable again; in the other order, greyed rows would stay
                // tappable.
                holder.itemView.setClickable(false);
            } else {
                holder.tv_title.setTextColor(
                        holder.tv_title.getContext().getResources().getColor(R.color.text_general_color));
                holder.iv_right.setImageResource(R.drawable.ic_right_arrow);
            }
        }

    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor is read on each call, so changes made to it later
        // show up in the count.
        return list.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does no repeated
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_img;
        private TextView tv_title;
        private ImageView iv_right;
        private View line;
        private LinearLayout third_layout;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_img = (ImageView) itemView.findViewById(R.id.iv_img);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            iv_right = (ImageView) itemView.findViewById(R.id.iv_right);
            line = itemView.findViewById(R.id.line);
            third_layout = (LinearLayout) itemView.findViewById(R.id.third_layout);
        }
    }
}
