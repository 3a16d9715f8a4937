/*
 * Shows the male category names from the male_sort string array as a grid and opens
 * BookListActivity for the tapped one. Each name becomes a map holding an image under img and the
 * name under name, which SortAdapter renders.
 */
package com.tellarix.qbxs.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.ui.activity.BookListActivity;
import com.tellarix.qbxs.ui.adapter.SortAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaleSortFragment extends Fragment {
    private GridView sortGrid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_male_sort, null);

        sortGrid = (GridView) view.findViewById(R.id.gridView);
        // Final so the click listener can read it; items are added in array order, so a grid
        // position is an array index, e.g. tapping position 2 sends sorts[2].
        final String[] sorts = getResources().getStringArray(R.array.male_sort);
        List<Map<String, Object>> sortItems = new ArrayList<>();
        for (String sort : sorts) {
            Map<String, Object> item = new HashMap<>();
            // Every item shows the default book cover; no per-category image is set.
            item.put("img", ContextCompat.getDrawable(getActivity(), R.drawable.book_default));
            item.put("name", sort);
            sortItems.add(item);
        }
        sortGrid.setAdapter(new SortAdapter(getActivity(), sortItems));
        sortGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked category goes to BookListActivity as "title", the category it lists.
                Intent intent = new Intent(getActivity(), BookListActivity.class);
                intent.putExtra("title", sorts[position]);
                startActivity(intent);
            }
        });
        return view;
    }
}
