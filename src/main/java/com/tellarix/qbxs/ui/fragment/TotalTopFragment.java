/*
 * Sets up a list view backed by a TopBookAdapter, keeping both as fields. It inflates the same
 * fragment_week_top layout as WeekTopFragment, so both show the same list screen.
 */
package com.tellarix.qbxs.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.ui.adapter.TopBookAdapter;

import java.util.ArrayList;

public class TotalTopFragment extends Fragment {
    private ListView listView;

    private TopBookAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_top, null);
        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter starts on a fresh empty list, so the list shows no rows until the adapter is
        // given data.
        adapter = new TopBookAdapter(getActivity(), new ArrayList<>());
        listView.setAdapter(adapter);
        return view;
    }
}
