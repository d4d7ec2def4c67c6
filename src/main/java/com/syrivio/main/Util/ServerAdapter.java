/*
 * Binds a list of Server entries to rows of a RecyclerView. Each row shows a flag drawable looked
 * up by name, the country, the city and a colour-coded ping. A row is highlighted when its
 * server's IP equals the "ip" string saved in the "connection_data" shared preferences. Every
 * bound holder is kept in a list, so a click can first reset all those rows to the selector
 * background and then highlight the tapped row. The tapped Server is then passed to the
 * OnItemClickListener given to the constructor.
 */
package com.syrivio.main.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syrivio.main.R;
import com.syrivio.main.model.Server;

import java.util.ArrayList;
import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.MyViewHolder> {
    private List<Server> server;
    Activity mActivity;
    OnItemClickListener itemClickListener;

    public ServerAdapter(List<Server> serverList, Activity mAct, OnItemClickListener clickListener) {
        this.server = serverList;
        this.mActivity = mAct;
        this.itemClickListener = clickListener;
    }

    /**
     * A holder is appended on every bind, so the same holder can appear more than once. The click
     * handler walks this list to clear the highlight on each row it has seen.
     */
    private ArrayList<MyViewHolder> holders = new ArrayList<MyViewHolder>();

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_country, tv_city, tv_ping;
        public ConstraintLayout ll;
        public ImageView iv_flag;

        public MyViewHolder(View view) {
            super(view);
            tv_country = view.findViewById(R.id.tv_country);
            tv_city = view.findViewById(R.id.tv_city);
            tv_ping = view.findViewById(R.id.tv_ping);
            iv_flag = view.findViewById(R.id.iv_flag);
            ll = view.findViewById(R.id.ll_item);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holders.add(holder);
        int index = holders.indexOf(holder);
        // The server's image string is resolved as a drawable name in the app's own package.
        // getIdentifier returns 0 when no drawable has that name.
        holder.iv_flag.setImageResource(mActivity.getResources().getIdentifier(server.get(position).GetImage(), "drawable", mActivity.getPackageName()));
        Typeface RobotoRegular = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Regular.ttf");
        holder.tv_country.setText(server.get(position).GetCountry());
        holder.tv_country.setTypeface(RobotoRegular);
        holder.tv_city.setText(server.get(position).GetCity());
        holder.tv_city.setTypeface(RobotoRegular);
        // "NA" is returned when no IP has been saved. In that case a row is highlighted only if
        // its server's IP is the literal "NA".
        String CompareIP = mActivity.getSharedPreferences("connection_data", Context.MODE_PRIVATE).getString("ip", "NA");
        if (CompareIP.equals(server.get(position).GetIP())) {
            // Alpha 50 of 255 gives a faint white overlay that marks the matching server.
            holder.ll.setBackgroundColor(Color.argb(50, 255, 255, 255));
        } else {
            holder.ll.setBackgroundResource(R.drawable.item_selector);
        }

        // With a null Ping the ping text is cleared, so a recycled row shows no other server's ping.
        if (server.get(position).Ping != null) {
            int ping = server.get(position).GetPing();
            holder.tv_ping.setText(ping + "ms");
            holder.tv_ping.setTypeface(RobotoRegular);
            // Pings below 80 ms show green, 80 to 159 ms yellow, and 160 ms or more red. For
            // example, a ping of 120 is yellow.
            if (ping < 80) {
                holder.tv_ping.setTextColor(0xFF00FF00);
            } else if (ping > 79 && ping < 160) {
                holder.tv_ping.setTextColor(0xFFFFFF00);
            } else {
                holder.tv_ping.setTextColor(0xFFFF0000);
            }
        } else {
            holder.tv_ping.setText("");
        }
        // The listener captures this bind's position, so the Server passed on is the one at that
        // index in the list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (MyViewHolder h : holders) {
                    h.ll.setBackgroundResource(R.drawable.item_selector);
                }
                holder.ll.setBackgroundColor(Color.argb(50, 255, 255, 255));
                itemClickListener.onItemClicked(server.get(position));
            }
        });
    }


    @Override
    public int getItemCount() {
        return server.size();
    }

    /**
     * Receives the Server of the tapped row, after the highlight has already moved to that row.
     */
    public interface OnItemClickListener {
        void onItemClicked(Server server);
    }
}
