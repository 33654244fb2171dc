/*
 * Shows the recommended-groups screen by inflating fragment_recommended_groups and returning it,
 * without holding state, loading data or attaching listeners.
 */
package com.tordaren.ridersapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class RecommendedGroupsFragment extends Fragment {

    public RecommendedGroupsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recommended_groups, container, false);
        return view;
    }

}
