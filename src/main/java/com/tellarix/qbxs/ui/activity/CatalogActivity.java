/*
 * Shows a book's chapter list and acts on the tapped row. onCreate loads the stored chapters for
 * the bookId extra, falls back to a list passed in the intent, and highlights and scrolls to the
 * position extra. With isDetail set, a tap starts ReadActivity at that chapter and passes on the
 * book parcel and the collected flag. Otherwise it returns the index as an OK result. Both paths
 * then finish this screen.
 */
package com.tellarix.qbxs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.gen.BookChapterBeanDao;
import com.tellarix.qbxs.ui.adapter.CatalogAdapter;
import com.tellarix.qbxs.widget.page.ChapterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录. From the reader a tap returns the chapter index; from the detail screen it opens the
 * reader at that chapter.
 */
public class CatalogActivity extends AppCompatActivity {

    /**
     * Row i of the list is chapters.get(i), so a tapped row position is also the chapter index
     * sent on.
     */
    private List<ChapterInfo> chapters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        final Intent intent = getIntent();
        String bookId = intent.getStringExtra("bookId");
        // Without the extra, the first row is highlighted and scrolled to.
        int position = intent.getIntExtra("position", 0);

        // The query has no ordering clause, so rows appear in the order the DAO returns them for
        // this bookId.
        List<BookChapterBean> beans = DaoManager.getInstance().getDaoSession().getBookChapterBeanDao()
                .queryBuilder().where(BookChapterBeanDao.Properties.BookId.eq(bookId)).list();
        for (BookChapterBean bean : beans) {
            chapters.add(ChapterInfo.of(bean));
        }
        // A book not on the shelf has no stored chapters: the detail screen hands its list on.
        if (chapters.isEmpty() && intent.getSerializableExtra("chapters") != null) {
            chapters.addAll((List<ChapterInfo>) intent.getSerializableExtra("chapters"));
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        CatalogAdapter adapter = new CatalogAdapter(this, chapters);
        // The adapter marks the current chapter, and setSelection scrolls the list so that row is
        // in view on opening.
        adapter.setSelectedIndex(position);
        listView.setAdapter(adapter);
        listView.setSelection(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isDetail decides whether the tap opens the reader directly or answers the
                // activity that started this screen for a result.
                if (intent.getBooleanExtra("isDetail", false)) {
                    Intent readIntent = new Intent(CatalogActivity.this, ReadActivity.class);
                    readIntent.putExtra("position", position);
                    readIntent.putExtra("extra_coll_book", (Parcelable) intent.getParcelableExtra("mCollBookBean"));
                    readIntent.putExtra("extra_is_collected", intent.getBooleanExtra("isCollected", false));
                    startActivity(readIntent);
                } else {
                    Intent result = new Intent();
                    result.putExtra("position", position);
                    // The caller reads the tapped index from the "position" extra of this result.
                    setResult(RESULT_OK, result);
                }
                // The screen closes on every tap, on both paths.
                finish();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
