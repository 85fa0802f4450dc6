/*
 * Shows the list of tracking countries so the user can pick one, then turns the same screen into a
 * download progress panel for that choice. onCreateView reads progress, message and a config flag
 * from the arguments built by newInstance, fills the adapter from ConfigCountryRepository and
 * wires the next button. The host activity must implement OnCountrySelectedListener: it receives
 * the selected country, pushes progress and text back through updateProgress and showMessage, and
 * hears onDownloadCancelled when the user confirms a cancel. Whether the download panel is visible
 * doubles as the button's state: hidden means select and start, visible means ask to cancel.
 */
package com.miraria.trackcargps.component.country;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miraria.trackcargps.CountryFlags;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountry;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountryRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectCountryFragment extends Fragment {
    OnCountrySelectedListener listener;
    private RecyclerView recyclerView;
    private CountryAdapter adapter;
    private Toolbar toolbar;
    private Button nextButton;
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView progressText;
    private ViewGroup downloadView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // OnCountrySelectedListener, so only such activities may host this fragment.
        listener = (OnCountrySelectedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detaching do not reach the old activity; the next button checks
        // for null before calling it.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_country, container, false);
        toolbar = view.findViewById(R.id.toolBar);

        // With the two-argument newInstance the flag is absent and Bundle.getBoolean returns
        // false, so the back arrow is shown; it is hidden only when the fragment is built with
        // config set to true.
        if (!getArguments().getBoolean("EXTRA_CONFIG")) {
            toolbar.setNavigationIcon(getActivity().getResources().getDrawable(R.drawable.ic_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            });
        }
        toolbar.setTitle(getString(R.string.setting_country));

        downloadView = view.findViewById(R.id.vg_download);
        // Starts hidden; its visibility later decides what the next button does.
        downloadView.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.progress_bar);
        messageView = view.findViewById(R.id.tv_message);
        progressText = view.findViewById(R.id.tv_progress);
        // Shows the progress and message handed to newInstance until the listener sends updates.
        progressBar.setProgress(getArguments().getInt("EXTRA_PROGRESS"));
        progressBar.getProgressDrawable().setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        messageView.setText(getArguments().getString("EXTRA_MSG"));

        recyclerView = view.findViewById(R.id.recycle_view);
        nextButton = view.findViewById(R.id.bt_next);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new CountryAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // addCountries ignores a null result, which leaves the list empty.
        List<ConfigCountry> countries = ConfigCountryRepository.getInstance().getAllCountries(getActivity());
        adapter.addCountries(countries);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a row is selected, either by a tap or by binding the row
                // of the saved tracking country.
                if(adapter.selectedPosition < 0) return;
                if (listener != null) {
                    // First press starts the download; while it is running the button asks to cancel it.
                    if (downloadView.getVisibility() == View.GONE) {
                        downloadView.setVisibility(View.VISIBLE);
                        nextButton.setText(getString(R.string.common_button_cancel));
                        listener.onCountrySelected(SelectCountryFragment.this, adapter.getSelectedCountry());
                    } else {
                        // The cancel prompt depends on the current status text: when it matches
                        // the extracting string, ignoring case, the extract prompt is shown,
                        // otherwise the download prompt.
                        if (messageView.getText().toString().equalsIgnoreCase(getString(R.string.common_extracting)))
                            showConfirmDialog(getString(R.string.common_extract_msg));
                        else
                            showConfirmDialog(getString(R.string.common_download_msg));
                    }
                }
            }
        });

        return view;
    }

    public void updateProgress(int progress) {
        // Both views are null until onCreateView runs, so earlier calls are ignored. For progress
        // 42 the label reads "42%"; Locale.ENGLISH keeps Latin digits whatever the device
        // language.
        if (progressBar != null) progressBar.setProgress(progress);
        if (progressText != null)
            progressText.setText(String.format(Locale.ENGLISH, "%d%%", progress));
    }

    public void showMessage(String message) {
        // Ignored while the view has not been created.
        if (messageView != null)
            messageView.setText(message);
    }

    /**
     * Not cancelable, so the user must answer yes or no. Yes resets the bar to 0, restores the
     * next label, tells the listener and hides the panel, returning the button to its
     * select-and-start role; no only closes the dialog and leaves the panel as it was.
     */
    private void showConfirmDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.common_alert));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.common_button_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateProgress(0);
                        nextButton.setText(getString(R.string.common_button_next));
                        listener.onDownloadCancelled();
                        downloadView.setVisibility(View.GONE);
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.common_button_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    public static SelectCountryFragment newInstance(int progress, String msg) {
        SelectCountryFragment fragment = new SelectCountryFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_PROGRESS", progress);
        args.putString("EXTRA_MSG", msg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument form, but it also stores the config flag that hides the toolbar's
     * back arrow when true.
     */
    public static SelectCountryFragment newInstance(int progress, String msg, boolean config) {
        SelectCountryFragment fragment = new SelectCountryFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_PROGRESS", progress);
        args.putString("EXTRA_MSG", msg);
        args.putBoolean("EXTRA_CONFIG", config);
        fragment.setArguments(args);
        return fragment;
    }

    private static class CountryViewHolder extends RecyclerView.ViewHolder {

        ImageView flagView;
        ImageView selectedView;
        TextView nameView;

        CountryViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.imv_flag);
            selectedView = itemView.findViewById(R.id.imv_selected);
            nameView = itemView.findViewById(R.id.tv_lang);
        }
    }

    /**
     * onCountrySelected fires when the user starts with a selected country; onDownloadCancelled
     * fires after the user confirms the cancel dialog.
     */
    public interface OnCountrySelectedListener {
        void onDownloadCancelled();

        void onCountrySelected(SelectCountryFragment fragment, ConfigCountry selectedCountry);
    }

    /**
     * Holds the country rows and a single selected index; tapping a row moves the selection and
     * rebinds every row so only that one is highlighted.
     */
    private static class CountryAdapter extends RecyclerView.Adapter {

        private Context context;
        private List<ConfigCountry> countries;
        /**
         * -1 means nothing is selected; read by the fragment's next button and by
         * getSelectedCountry.
         */
        private int selectedPosition = -1;
        /**
         * Key of the saved tracking country, read once when the adapter is built; its row becomes
         * the first selection.
         */
        private String currentCountryCode;
        private int defaultColor;
        private int highlightColor;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCountryHolder((CountryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCountryHolder(parent, viewType);
        }

        CountryAdapter(Context context) {
            this.context = context;
            countries = new ArrayList<>();
            defaultColor = ContextCompat.getColor(context, R.color.color_bg_country_default);
            highlightColor = ContextCompat.getColor(context, R.color.color_bg_country_highlight);
            currentCountryCode = AppPreferences.getTrackingCountry().getKey();
        }

        private void addCountries(List<ConfigCountry> countries) {
            if (countries != null) {
                this.countries.addAll(countries);
                notifyDataSetChanged();
            }
        }

        public CountryViewHolder createCountryHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.cell_country, parent, false);
            return new CountryViewHolder(itemView);
        }

        public void bindCountryHolder(final CountryViewHolder holder, final int position) {
            final ConfigCountry country = countries.get(position);
            holder.flagView.setImageResource(CountryFlags.getFlagResource(country.getKey()));
            holder.nameView.setText(country.getCountry());
            if (country.getKey().equals(currentCountryCode)) {
                // Takes the saved country's row as the selection only if none is set yet, so a tap
                // is not overwritten when this row is rebound. Example: with the saved country at
                // index 5 and no tap yet, binding index 5 sets selectedPosition to 5.
                selectedPosition = selectedPosition == -1 ? holder.getAdapterPosition() : selectedPosition;
                holder.nameView.setTextColor(highlightColor);
                holder.selectedView.setVisibility(View.VISIBLE);
            }

            // Every bound row resets its colour and check mark here because views are recycled; a
            // row reused from the highlighted one would otherwise keep its highlight.
            if (selectedPosition == position) {
                holder.nameView.setTextColor(highlightColor);
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setTextColor(defaultColor);
                holder.selectedView.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the holder's current adapter position rather than the captured
                    // position, which can be stale after the list changes; notifyDataSetChanged
                    // then rebinds all rows to move the highlight.
                    selectedPosition = holder.getAdapterPosition();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }

        private ConfigCountry getSelectedCountry() {
            // Returns null when nothing is selected; the next button checks selectedPosition
            // first, so it never receives null from here.
            if (selectedPosition < 0) return null;

            return countries.get(selectedPosition);
        }
    }
}
