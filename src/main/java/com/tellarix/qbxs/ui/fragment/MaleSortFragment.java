package com.tellarix.qbxs.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.ui.activity.BookListActivity;

/**
 * A sort grid whose cells all lead to the book list screen.
 */
public class MaleSortFragment extends Fragment {
    private GridView sortGrid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_male_sort, null);

        sortGrid = (GridView) view.findViewById(R.id.gridView);
        sortGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The intent carries no extras, so the clicked position and id do not reach
                // BookListActivity.
                Intent intent = new Intent(getActivity(), BookListActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
