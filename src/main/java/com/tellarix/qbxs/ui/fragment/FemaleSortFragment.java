/*
 * Sets up a category grid for the female section from the same fragment_male_sort layout that
 * MaleSortFragment uses, but gives it no adapter or click listener, so the grid starts empty.
 */
package com.tellarix.qbxs.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tellarix.qbxs.R;

public class FemaleSortFragment extends Fragment {
    private GridView sortGrid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_male_sort, null);

        sortGrid = (GridView) view.findViewById(R.id.gridView);
        return view;
    }
}
