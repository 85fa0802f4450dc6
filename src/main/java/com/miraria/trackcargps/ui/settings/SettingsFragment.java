/*
 * Shows the settings master menu as a five-row list driven by itemTypes, where each position's
 * type picks the row's layout variant, title, icon and click behaviour. Row clicks and the
 * toolbar's logout item are forwarded to the host activity through SettingsListener, which
 * onAttach takes from the context, so a listener exists before onCreateView hands it to the
 * adapter. The interval row opens a popup that writes the chosen period to AppPreferences, and the
 * simple-map row's switch writes its flag there. Both then refresh the list so that rows reread
 * the preferences, and onResume refreshes again to pick up changes made on other screens.
 */
package com.miraria.trackcargps.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miraria.trackcargps.CountryFlags;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppPreferences;

/**
 * 설정창의 Master Menu를 현시하는 창.
 * 
 */

public class SettingsFragment extends Fragment {

    /**
     * Only delay is written into the arguments, under the key "EXTRA_DELAY".
     */
    public static SettingsFragment newInstance(int page, int delay, int accLevel) {

        Bundle args = new Bundle();
        args.putInt("EXTRA_DELAY", delay);
        return createWithArguments(args);
    }

    private static SettingsFragment createWithArguments(Bundle args) {

        SettingsFragment fragment = new SettingsFragment();
        if(args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private Toolbar toolbar; //상단메뉴막대
    private TextView countryText; //나라이름
    private ImageView closeButton; //작업마감도형
    private ListView menuList; //Master메뉴목록
    /**
     * Array order fixes list order: position 0 is interval, 1 simple map, 2 country, 3 system
     * settings, 4 about. getCount, getItem, getItemViewType and the click handler all index this
     * array by position, so reordering it moves rows and their behaviour together. Referring to
     * the constants declared below is legal because they are compile-time constants.
     */
    private static final int[] itemTypes = {
            SettingsFragment.ITEM_TYPE_INTERVAL,
            SettingsFragment.ITEM_TYPE_SIMPLEMAP,
            SettingsFragment.ITEM_TYPE_COUNTRY,
            SettingsFragment.ITEM_TYPE_SETTING,
            SettingsFragment.ITEM_TYPE_ABOUT
    };

    private static final int ITEM_TYPE_INTERVAL = 0;
    private static final int ITEM_TYPE_SIMPLEMAP = 1;
    private static final int ITEM_TYPE_COUNTRY = 2;
    private static final int ITEM_TYPE_SETTING = 3;
    private static final int ITEM_TYPE_ABOUT = 4;

    private SettingsAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        menuList = view.findViewById(R.id.lv_setting_menu);
        // The activity is the context the adapter uses to inflate rows and read strings.
        adapter = new SettingsAdapter(getActivity());
        menuList.setAdapter(adapter);

        closeButton = view.findViewById(R.id.btn_cancel);

        // Passing the listener lets the adapter report simple-map changes; without it the switch
        // still saves the preference but no one is told.
        if(this.listener != null) {
            adapter.setListener(listener);
        }

        countryText = view.findViewById(R.id.tv_country);
        toolbar = view.findViewById(R.id.toolBar_settings);
        toolbar.setNavigationIcon(getActivity().getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                SettingsFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.logout) {
                    if(listener != null) {
                        listener.onLogoutClicked();
                    }
                }
                // Returning false reports the item as not consumed, even after the logout callback
                // has run.
                return false;
            }
        });

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With no listener every row click is dropped, including the interval popup, which
                // itself does not need a listener.
                if(listener == null) return;

                // The simple-map row matches none of the branches, so tapping it does nothing; its
                // switch handles input instead.
                int type = itemTypes[position];
                if(type == ITEM_TYPE_INTERVAL) {

                    showTimeIntervalMenu(view);

                } else if(type == ITEM_TYPE_COUNTRY) {
                    listener.onCountryClicked();
                } else if(type == ITEM_TYPE_SETTING) {
                    listener.onSystemSettingsClicked();
                } else if(type == ITEM_TYPE_ABOUT) {
                    listener.onAboutClicked();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-binding on resume rereads each row's value from AppPreferences, such as a country
        // changed on another screen.
        adapter.notifyDataSetChanged();
    }

    public void refreshList() {
        // Lets the host redraw the rows after it changes preferences itself.
        adapter.notifyDataSetChanged();
    }

    //Activity와 Fragment사이의 련결확립.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement SettingsListener.
        listener = (SettingsListener) context;
    }

    //Activity와 Fragment사이의 련결해체.
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach hit the null checks instead of reaching a
        // detached activity.
        listener = null;
    }

    /**
     * 시간간격설정창을 현시한다.
     */
    private void showTimeIntervalMenu(View view) {
        // The popup is anchored to the tapped row and aligned to its end edge by setGravity below.
        final PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.menu_setting_time, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Intervals are stored in milliseconds: 120000 is 2 × 60 × 1000, 300000 is 5
                // minutes and 600000 is 10 minutes. Any other item id leaves the stored interval
                // unchanged but still refreshes the list.
                if(itemId == R.id.menu_interval_2m) {

                    AppPreferences.setInterval(120000);

                } else if(itemId == R.id.menu_interval_5m) {

                    AppPreferences.setInterval(300000);

                } else if(itemId == R.id.menu_interval_10m) {

                    AppPreferences.setInterval(600000);

                }
                // Refreshing redraws the interval row's value: choosing 5 minutes stores 300000,
                // shown as 300000 / 60 / 1000 = 5, i.e. "5m".
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        popup.setGravity(Gravity.END);
        popup.show();
    }

    //////////////////////////////////////////////Master메뉴목록/////////////////////////////////////////

    private static class ViewHolder {
        ImageView iconView; //항목그림
        ImageView nextView;
        TextView titleView; //항목이름
        TextView descriptionView; //항목값
        SwitchCompat toggleView; //단순지도표시를 지원하는 체크단추.

        /**
         * Looks up the children once per inflated row; the holder is kept as the row's tag so
         * recycled rows skip findViewById.
         */
        ViewHolder(View view) {
            iconView = view.findViewById(R.id.imv_icon);
            nextView = view.findViewById(R.id.imv_next);
            titleView = view.findViewById(R.id.tv_title);
            descriptionView = view.findViewById(R.id.tv_description);
            toggleView = view.findViewById(R.id.imv_toggle);
        }
    }

    //Master메뉴의 Adapter
    private static class SettingsAdapter extends BaseAdapter {

        private Context context;
        private SettingsListener listener;

        public void setListener(SettingsListener listener) {

            this.listener = listener;
        }

        public SettingsAdapter(Context context) {

            this.context = context;
        }

        @Override
        public int getCount() {

            return itemTypes.length;
        }

        @Override
        public int getViewTypeCount() {

            // Must match the three distinct values getItemViewType returns (0, 1, 2) so the list
            // only recycles a row into getView for the same kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            int type = itemTypes[position];

            // Type 0 rows show a value text, type 1 rows only icon, title and arrow, type 2 rows a
            // switch. Because recycling stays within one type, views hidden for one kind of row
            // never turn up hidden in another.
            if(type == ITEM_TYPE_INTERVAL || type == ITEM_TYPE_COUNTRY) {
                return 0;
            } else if(type == ITEM_TYPE_SIMPLEMAP) {
                return 2;
            }
            return 1;
        }

        @Override
        public Object getItem(int position) {

            return itemTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if(type == 0) {

                return getIntervalView(position, convertView, parent);
            } else if(type == 1) {
                return getSimpleView(position, convertView, parent);
            } else if(type == 2) {
                return getToggleView(position, convertView, parent);
            }
            // Not reached for the three types getItemViewType returns.
            return null;
        }

        private View getIntervalView(int position, View convertView, ViewGroup parent) {

            //항목현시창을 구성한다.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_setting_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int type = itemTypes[position];

            //view기구값설정
            holder.toggleView.setVisibility(View.GONE);
            holder.titleView.setText(context.getString(getTitleRes(type)));

            holder.iconView.setImageResource(getIconRes(type));
            // The country row replaces the icon from getIconRes with the flag for the tracking
            // country's key.
            if(type == ITEM_TYPE_INTERVAL) {
                // For example 600000 gives 600000 / 60 / 1000 = 10, shown as "10m".
                holder.descriptionView.setText((AppPreferences.getInterval() / 60 / 1000) + "m");
            } else if(type == ITEM_TYPE_COUNTRY) {
                holder.descriptionView.setText(AppPreferences.getTrackingCountry().getCountry());
                holder.iconView.setImageResource(CountryFlags.getFlagResource(AppPreferences.getTrackingCountry().getKey()));
            }
            return convertView;
        }

        private View getSimpleView(int position, View convertView, ViewGroup parent) {

            //항목현시창을 구성한다.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_setting_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int type = itemTypes[position];

            //View기구값설정
            holder.iconView.setImageResource(getIconRes(type));
            holder.titleView.setText(context.getString(getTitleRes(type)));

            // Value text and switch are both hidden, leaving icon, title and the next arrow.
            holder.descriptionView.setVisibility(View.GONE);
            holder.toggleView.setVisibility(View.GONE);
            return convertView;
        }

        private View getToggleView(int position, View convertView, ViewGroup parent) {


            //항목현시창을 구성한다.
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_setting_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int type = itemTypes[position];

            //항목기구값설정
            holder.descriptionView.setVisibility(View.GONE);
            holder.nextView.setVisibility(View.GONE);

            holder.iconView.setImageResource(getIconRes(type));
            holder.titleView.setText(context.getString(getTitleRes(type)));

            holder.toggleView.setChecked(AppPreferences.isSimpleMap());
            holder.toggleView.setOnCheckedChangeListener(null);
            // A new listener is attached on each bind; each change goes through onToggleChanged,
            // which saves the flag, refreshes the list and notifies the host.
            holder.toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    onToggleChanged(isChecked);
                }
            });
            return convertView;
        }

        private void onToggleChanged(boolean isSimpleMap) {

            AppPreferences.setSimpleMap(isSimpleMap);

            // Re-binding after the save makes the switch show the stored value.
            notifyDataSetChanged();

            // Set only when onCreateView had a listener to pass to setListener.
            if(this.listener != null) {
                this.listener.onSimpleMapChanged();
            }
        }

        //항목의 제목자원identifier를 돌린다.
        private int getTitleRes(int type) {

            switch(type) {
                case ITEM_TYPE_INTERVAL :
                    return R.string.radio_button_interval;
                case ITEM_TYPE_SIMPLEMAP :
                    return R.string.setting_simple_map;
                case ITEM_TYPE_COUNTRY :
                    return R.string.setting_country ;
                case ITEM_TYPE_SETTING :
                    return R.string.setting_system_setting;
                case ITEM_TYPE_ABOUT :
                    return R.string.setting_about;

            }
            // Fallback for a type outside the five constants.
            return R.string.empty_string;
        }

        //항목의 아이콘자원identifier를 돌린다.
        private int getIconRes(int type) {

            switch(type) {
                case ITEM_TYPE_INTERVAL :
                    return R.drawable.ic_clock;
                case ITEM_TYPE_SIMPLEMAP :
                    return R.drawable.ic_map;
                case ITEM_TYPE_COUNTRY :
                    // Country has no fixed icon here: break falls to the clock default, and
                    // getIntervalView then overwrites it with the flag.
                    break;
                case ITEM_TYPE_SETTING :
                    return R.drawable.ic_system_setting;
                case ITEM_TYPE_ABOUT :
                    return R.drawable.ic_about;

            }
            return R.drawable.ic_clock;
        }
    }

    private SettingsListener listener;

    /**
     * Implemented by the host activity; onSimpleMapChanged fires after the new flag is saved, the
     * others when the matching row or toolbar item is tapped.
     */
    public interface SettingsListener {

        void onSimpleMapChanged(); //단순지도표시가 바뀔때

        void onCountryClicked(); //현시국가를 변경할때

        void onLogoutClicked(); //로그아웃

        void onSystemSettingsClicked(); //기기설정

        void onAboutClicked(); //TrackCarGPS서비스절차

    }
}
