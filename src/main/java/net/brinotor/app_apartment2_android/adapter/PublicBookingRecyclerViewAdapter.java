/*
 * Shows public booking entries, one row each with status, order date, a start-end time range and
 * the booker's nickname. The list is final and held as given, with no method here to replace it,
 * so its size directly sets getItemCount. A tap on a row passes the item bound to that holder to
 * the fragment's interaction listener when one is set.
 */
package net.brinotor.app_apartment2_android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brinotor.app_apartment2_android.PublicBookingFragment;
import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.PublicBookingBean;

/**
 * {@link RecyclerView.Adapter} that displays public booking entries and notifies the
 * specified {@link PublicBookingFragment.OnListFragmentInteractionListener} on click.
 */
public class PublicBookingRecyclerViewAdapter extends RecyclerView.Adapter<PublicBookingRecyclerViewAdapter.ViewHolder> {

    /**
     * Must be non-null, since getItemCount calls size() on it directly.
     */
    private final List<PublicBookingBean.Content> mValues;
    private final PublicBookingFragment.OnListFragmentInteractionListener mListener;

    public PublicBookingRecyclerViewAdapter(List<PublicBookingBean.Content> items, PublicBookingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_public_booking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tv_booking_status.setText(mValues.get(position).getStatus());
        holder.tv_date.setText(mValues.get(position).getOrderDate());
        // Start and end times are joined with a hyphen; for example, a start of "09:00" and an end
        // of "10:00" show as "09:00-10:00".
        holder.tv_sd.setText((mValues.get(position).getOrderStime()) + "-" + (mValues.get(position).getOrderEtime()));
        holder.tv_booking_nickname.setText(mValues.get(position).getNickname());

        // The listener reads holder.mItem at click time, so after the holder is rebound it reports
        // the new row's item; with a null listener, taps do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tv_booking_status;
        public final TextView tv_date;
        public final TextView tv_sd;
        public final TextView tv_booking_nickname;
        public PublicBookingBean.Content mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tv_booking_status = view.findViewById(R.id.tv_booking_status);
            tv_date = view.findViewById(R.id.tv_date);
            tv_sd = view.findViewById(R.id.tv_sd);
            tv_booking_nickname = view.findViewById(R.id.tv_booking_nickname);
        }

        @Override
        public String toString() {
            // Debug text that adds the date shown in the row.
            return super.toString() + " '" + tv_date.getText() + "'";
        }
    }
}
