/*
 * Shows a list of bookings in a dialog and relays the user's start or stop choice on a row to the
 * hosting activity through ChooseCarDialogListener. The initial rows come from the arguments
 * bundle filled by newInstance and are fed to a BookingAdapter that calls back into this fragment.
 * Pull-to-refresh calls loadBookings, which fetches the list with the current session id and then,
 * on the UI thread, either replaces the adapter's rows or dismisses the dialog when the list is
 * empty or the request fails. Dismissing asks the booking list service to cancel its request.
 */
package com.miraria.trackcargps.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.adapter.BookingAdapter;
import com.miraria.trackcargps.models.BookingModel;
import com.miraria.trackcargps.service.api.ApiManager;
import com.miraria.trackcargps.service.api.jsonobject.BookingListResponse;
import com.miraria.trackcargps.service.api.reserve.BookingListRequest;
import com.miraria.trackcargps.service.tracking.TrackingParams;

import java.util.ArrayList;

/**
 * Acts as the adapter's BookingActionListener (registered in onCreateView), so row actions arrive
 * in onStartRequested and onStopRequested.
 */
public class ChooseCarDialog extends DialogFragment implements BookingAdapter.BookingActionListener {

    private ListView listView;
    private BookingAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView cancelButton;
    /**
     * Hosting activity, set in onAttach and cleared in onDetach; every use checks for null so
     * callbacks arriving while detached do nothing.
     */
    private ChooseCarDialogListener listener;

    @Override
    public void onStartRequested(BookingModel booking) {
        if (listener != null) {
            // A start request on a row is reported to the host as a selection.
            listener.onBookingSelected(booking);
        }
    }

    @Override
    public void onStopRequested(BookingModel booking) {
        if (listener != null) {
            // A stop request on a row is reported to the host as a cancellation.
            listener.onBookingCancelled(booking);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ChooseCarDialogListener, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        listener = (ChooseCarDialogListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features can only be requested before the dialog's content is set, which is why
        // the title is removed here rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The bookings travel as a Parcelable list under the key "bundle_booking" so they are restored
     * with the fragment; onCreateView reads the same key.
     */
    public static ChooseCarDialog newInstance(ArrayList<BookingModel> bookings) {
        ChooseCarDialog dialogFragment = new ChooseCarDialog();

        // The style has to be set before the dialog is created, so it is applied here right after
        // construction.
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CarTheme_Dialog);
        dialogFragment.setCancelable(true);

        Bundle args = new Bundle();

        args.putParcelableArrayList("bundle_booking", bookings);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_choose_car, container, false);

        listView = rootView.findViewById(R.id.lv_car_booking_new);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        swipeRefresh = rootView.findViewById(R.id.swipe_lv_booking);
        swipeRefresh.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorPrimary));
        // The initial rows are the ones passed to newInstance; later refreshes replace them
        // through showBookings.
        ArrayList<BookingModel> bookings = getArguments().getParcelableArrayList("bundle_booking");
        adapter = new BookingAdapter(getActivity());
        adapter.setBookings(bookings);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on here and turned off again by showBookings on success or
                // by the failure handler.
                swipeRefresh.setRefreshing(true);
                loadBookings();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Refresh is allowed only while the first row is visible, so a downward swipe in a
                // list scrolled to, for example, row 3 scrolls the list instead of reloading it.
                if (firstVisibleItem == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Redraws the rows the adapter already holds without fetching anything, for callers that
     * changed those booking objects in place.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses getActivity(), so it must only be called while the fragment is attached.
     */
    public void loadBookings() {

        // The list request uses TrackingParams.getSessionId(). Results are posted to the UI thread
        // because they touch views.
        ApiManager.getInstance(getActivity())
                .getService(BookingListRequest.class)
                .fetchBookingList(getActivity(), TrackingParams.getSessionId(), new BookingListRequest.BookingListCallback() {
                    @Override
                    public void onSuccess(final BookingListResponse response) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onTrackingStoppedRemotely fires only for return code 1, but the rows are
                                // shown whatever the code is.
                                if (response.getTracking().getReturn_code() == 1 && listener != null) {
                                    listener.onTrackingStoppedRemotely();
                                }
                                showBookings(response.getRows());
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        // The listener is non-null only while attached, so this check also keeps
                        // getActivity() from being used after detach; a failure stops the spinner
                        // and closes the dialog.
                        if (listener != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                    dismiss();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * A null or empty result leaves nothing to choose, so the dialog closes; for example 0 rows
     * dismisses, 2 rows replaces the list.
     */
    private void showBookings(ArrayList<BookingModel> bookings) {
        swipeRefresh.setRefreshing(false);
        if (bookings == null || bookings.size() <= 0) {
            dismiss();
        } else {
            adapter.setBookings(bookings);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The pending booking list request is cancelled before the dismiss is passed on to the
        // superclass.
        ApiManager.getInstance(getActivity()).getService(BookingListRequest.class).cancelBookingList();
        super.onDismiss(dialog);
    }

    /**
     * Implemented by the hosting activity; onTrackingStoppedRemotely is raised by loadBookings
     * when the response's tracking return code is 1.
     */
    public interface ChooseCarDialogListener {
        void onBookingSelected(BookingModel booking);
        void onTrackingStoppedRemotely();
        void onBookingCancelled(BookingModel booking);
    }

}
