/*
 * Builds a view whose list is bound to a TopBookAdapter given an empty list, so the list starts
 * with no rows.
 */
package com.tellarix.qbxs.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.ui.adapter.TopBookAdapter;

import java.util.ArrayList;

public class BookListFragment extends Fragment {
    private ListView listView;
    private TopBookAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating without a parent ignores the layout root's own layout parameters; the fragment
        // framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_book_list, null);
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new TopBookAdapter(getActivity(), new ArrayList<>());
        listView.setAdapter(adapter);
        return view;
    }
}
