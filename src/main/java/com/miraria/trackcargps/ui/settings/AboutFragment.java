/*
 * Shows the about screen as a fragment with a toolbar whose back arrow pops the back stack, and
 * requires the hosting activity to implement AboutHost, which is cast in onAttach and cleared in
 * onDetach.
 */
package com.miraria.trackcargps.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miraria.trackcargps.R;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {

        Bundle args = new Bundle();
        // An empty Bundle is still set as the arguments, so getArguments() returns a non-null
        // Bundle for instances built here.
        return createWithArguments(args);
    }

    private static AboutFragment createWithArguments(Bundle args) {

        AboutFragment fragment = new AboutFragment();
        if(args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private Toolbar toolbar;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_about_app, container, false);

        toolbar = view.findViewById(R.id.toolBar);
        toolbar.setTitle(this.getString(R.string.setting_about));
        toolbar.setNavigationIcon(getActivity().getResources().getDrawable(R.drawable.ic_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // popBackStackImmediate runs the pop synchronously, removing this fragment before
                // the click handler returns.
                AboutFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        return view;
    }

    //Activitu와 Fragment사이의 고리설정
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host activity does not implement AboutHost.
        host = (AboutHost) context;
    }

    //Activitu와 Fragment사이의 고리삭제
    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to the activity once it is detached.
        host = null;
    }

    private AboutHost host;

    public interface AboutHost {
    }
}
