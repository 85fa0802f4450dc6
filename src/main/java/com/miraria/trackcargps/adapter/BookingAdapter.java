/*
 * Binds a list of bookings to list view rows. Each row shows a status icon, the equipment name,
 * the dates and a start or end button. A tap on a row's action area marks that row as selected,
 * swaps its buttons for a spinner and passes the booking to a BookingActionListener as a start or
 * stop request. Only one request can be pending: later taps show a processing toast until
 * setBookings or notifyDataSetChanged clears the selection. setBookings must run before the list
 * asks for its count, because the list field starts null.
 */
package com.miraria.trackcargps.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppUtils;
import com.miraria.trackcargps.component.ui.ColorProgressBar;
import com.miraria.trackcargps.models.BookingModel;

import java.util.ArrayList;

/**
 * Listview adapter
 */

public class BookingAdapter extends BaseAdapter {

    private ArrayList<BookingModel> bookings;
    private Context context;
    /**
     * Position of the row whose request is pending, or -1 when none; every data change resets it
     * to -1.
     */
    private int selectedPosition;
    private BookingActionListener listener;

    public BookingAdapter(Context context) {
        this.context = context;
        selectedPosition = -1;
    }

    public void setListener(BookingActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list and refreshes, which also clears any pending selection through the
     * overridden notifyDataSetChanged.
     */
    public void setBookings(ArrayList<BookingModel> bookings) {
        this.bookings = bookings;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public Object getItem(int position) {
        return bookings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BookingModel booking = bookings.get(position);
        BookingViewHolder holder;
        // A row is inflated only when the list has no recycled view to offer; otherwise the holder
        // stored in its tag is reused, so every field below must be set again or a previous
        // booking's state would show.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_choose_car, parent, false);
            holder = new BookingViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BookingViewHolder) convertView.getTag();
        }
        // The spinner is hidden on every bind, so a rebind drops the spinner a tap showed, even
        // while that request is still pending.
        holder.progressBar.setVisibility(View.GONE);
        // A started booking takes priority over an ended one: started shows only the end button,
        // ended shows no button, and any other booking shows only the start button.
        if (booking.isAlreadyStart()) {
            holder.statusImage.setImageResource(R.drawable.ic_car_tracking);
            holder.startButton.setVisibility(View.INVISIBLE);
            holder.endButton.setVisibility(View.VISIBLE);
        } else if (booking.isAlreadyEnd()) {
            holder.statusImage.setImageResource(R.drawable.ic_car_stopped);
            holder.startButton.setVisibility(View.INVISIBLE);
            holder.endButton.setVisibility(View.INVISIBLE);
        } else {
            holder.statusImage.setImageResource(R.drawable.ic_car_new);
            holder.startButton.setVisibility(View.VISIBLE);
            holder.endButton.setVisibility(View.INVISIBLE);
        }
        holder.nameView.setText(booking.getEquipName());
        // The dates are compared as strings: start "A", end "B" and time "T" print "A~B(T)", while
        // equal dates print "A(T)".
        if (!booking.getStartDate().equals(booking.getEndDate())) {
            holder.timeView.setText(String.format("%s~%s(%s)",
                    booking.getStartDate(), booking.getEndDate(), booking.getTimeUse()));
        } else {
            holder.timeView.setText(String.format("%s(%s)",
                    booking.getStartDate(), booking.getTimeUse()));
        }
        // holder is assigned in two branches, so this final copy is what the click listener
        // captures.
        final BookingViewHolder finalHolder = holder;
        holder.actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ended booking has no action, so a tap on it selects nothing.
                if (listener == null || booking.isAlreadyEnd()) {
                    return;
                }
                // Only a tap made while nothing is pending acts. A started booking gets a stop
                // request and a booking isNormal accepts gets a start request. A booking that is
                // neither is still marked selected but calls no listener.
                if (selectedPosition == -1) {
                    finalHolder.progressBar.setVisibility(View.VISIBLE);
                    finalHolder.startButton.setVisibility(View.INVISIBLE);
                    finalHolder.endButton.setVisibility(View.INVISIBLE);

                    selectedPosition = position;
                    if (booking.isAlreadyStart()) {
                        listener.onStopRequested(booking);
                    } else if (booking.isNormal()) {
                        listener.onStartRequested(booking);
                    }
                } else {
                    // While a request is pending, taps on any row only show this message.
                    AppUtils.showToast(context, context.getString(R.string.booking_item_processing));
                }
            }
        });
        // Highlights only the pending row; every other row is set back to white, which also clears
        // the colour on a recycled view.
        holder.container.setBackgroundColor(position == selectedPosition ? context.getResources().getColor(R.color.colorItemClick) : Color.WHITE);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the selection here is what lets a new request start after the data is
        // refreshed.
        selectedPosition = -1;
        super.notifyDataSetChanged();
    }

    /**
     * Caches the row's subviews, looked up once per inflated row, so later binds of a recycled row
     * reuse them.
     */
    private static class BookingViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView nameView;
        private TextView timeView;
        private TextView startButton;
        private TextView endButton;
        private ColorProgressBar progressBar;
        private ViewGroup actionContainer;
        private ImageView statusImage;

        private BookingViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.vg_container);
            nameView = itemView.findViewById(R.id.tv_name_car);
            timeView = itemView.findViewById(R.id.tv_time_car);
            startButton = itemView.findViewById(R.id.btn_item_booking_start);
            endButton = itemView.findViewById(R.id.btn_item_booking_end);
            progressBar = itemView.findViewById(R.id.progress_btn_booking);
            actionContainer = itemView.findViewById(R.id.vg_item_booking_action);
            statusImage = itemView.findViewById(R.id.img_status_car);
        }
    }

    /**
     * The adapter calls onStopRequested for a started booking and onStartRequested for one that
     * isNormal accepts.
     */
    public interface BookingActionListener {
        void onStartRequested(BookingModel model);

        void onStopRequested(BookingModel model);
    }
}
