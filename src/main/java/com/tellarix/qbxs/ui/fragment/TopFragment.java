/*
 * Builds the four ranking previews of the top page and opens detail or full-ranking screens from
 * them. loadRankings fetches the title lists of all four rankings in one request. It keeps the
 * full lists for the more links and passes up to three titles of each to loadBooksForRank. That
 * method looks up each title with searchBookByKeyword, merges the results with Single.zip and
 * appends the books found to the matching grid. Grids, adapters and click handlers share the same
 * book lists, so a grid position is a list position and book order follows ranking order.
 */
package com.tellarix.qbxs.ui.fragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.Logger;
import com.tellarix.qbxs.util.ToastUtil;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.adapter.BookAdapter;
import com.tellarix.qbxs.ui.activity.BookDetailActivity;
import com.tellarix.qbxs.ui.activity.TopActivity;
import com.tellarix.qbxs.widget.MyGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TopFragment extends Fragment implements View.OnClickListener {
    /**
     * For each ranking, Names holds the titles previewed in its grid, Books the books found for
     * them, and Ranks the whole title list sent on by the more link. These lists are created with
     * the fragment rather than the view, so a rebuilt view reuses them.
     */
    private List<String> fengyunNames = new ArrayList<>();
    private List<Book> fengyunBooks = new ArrayList<>();
    private List<String> renqiNames = new ArrayList<>();
    private List<Book> renqiBooks = new ArrayList<>();
    private List<String> tuijianNames = new ArrayList<>();
    private List<Book> tuijianBooks = new ArrayList<>();
    private List<String> xinshuNames = new ArrayList<>();
    private List<Book> xinshuBooks = new ArrayList<>();
    private List<String> fengyunRanks = new ArrayList<>();
    private List<String> renqiRanks = new ArrayList<>();
    private List<String> tuijianRanks = new ArrayList<>();
    private List<String> xinshuRanks = new ArrayList<>();
    private MyGridView fengyunGrid;
    private TextView moreFengyunView;
    private MyGridView renqiGrid;
    private TextView moreRenqiView;
    private MyGridView tuijianGrid;
    private TextView moreTuijianView;
    private MyGridView xinshuGrid;
    private TextView moreXinshuView;

    /**
     * Each adapter wraps its Books list directly; appended books appear only after
     * notifyDataSetChanged is called on that adapter.
     */
    private BookAdapter fengyunAdapter;
    private BookAdapter renqiAdapter;
    private BookAdapter tuijianAdapter;
    private BookAdapter xinshuAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top, null);
        moreFengyunView = (TextView) view.findViewById(R.id.tv_more1);
        moreRenqiView = (TextView) view.findViewById(R.id.tv_more2);
        moreTuijianView = (TextView) view.findViewById(R.id.tv_more3);
        moreXinshuView = (TextView) view.findViewById(R.id.tv_more4);
        fengyunGrid = (MyGridView) view.findViewById(R.id.gridView1);
        renqiGrid = (MyGridView) view.findViewById(R.id.gridView2);
        tuijianGrid = (MyGridView) view.findViewById(R.id.gridView3);
        xinshuGrid = (MyGridView) view.findViewById(R.id.gridView4);

        // A new view gets new adapters over the same lists, so books loaded earlier show at once.
        fengyunAdapter = new BookAdapter(getActivity(), fengyunBooks);
        fengyunGrid.setAdapter(fengyunAdapter);
        renqiAdapter = new BookAdapter(getActivity(), renqiBooks);
        renqiGrid.setAdapter(renqiAdapter);
        tuijianAdapter = new BookAdapter(getActivity(), tuijianBooks);
        tuijianGrid.setAdapter(tuijianAdapter);
        xinshuAdapter = new BookAdapter(getActivity(), xinshuBooks);
        xinshuGrid.setAdapter(xinshuAdapter);

        // The position indexes straight into the book list, which holds because the adapter draws
        // from that same list and books are only ever appended.
        fengyunGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", fengyunBooks.get(position));
                startActivity(intent);
            }
        });
        renqiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", renqiBooks.get(position));
                startActivity(intent);
            }
        });
        tuijianGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", tuijianBooks.get(position));
                startActivity(intent);
            }
        });
        xinshuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", xinshuBooks.get(position));
                startActivity(intent);
            }
        });
        // All four more links share onClick, which tells them apart by view id.
        moreFengyunView.setOnClickListener(this);
        moreRenqiView.setOnClickListener(this);
        moreTuijianView.setOnClickListener(this);
        moreXinshuView.setOnClickListener(this);

        // A view made again for the same fragment shows the rankings already loaded.
        if (fengyunRanks.isEmpty()) {
            // If fengyun is still empty, for example because the first request failed or returned
            // no titles, a new view requests all four rankings again.
            loadRankings();
        }
        return view;
    }

    /**
     * Opens TopActivity with the ranking's heading and its full title list; before loading
     * finishes that list is empty. Only the four more views are registered here, so one case
     * matches every time and title and list never stay at their defaults.
     */
    @Override
    public void onClick(View view) {
        String title = "";
        List<String> list = null;
        switch (view.getId()) {
            case R.id.tv_more1:
                title = "风云榜";
                list = fengyunRanks;
                break;
            case R.id.tv_more2:
                title = "热搜榜";
                list = renqiRanks;
                break;
            case R.id.tv_more3:
                title = "推荐榜";
                list = tuijianRanks;
                break;
            case R.id.tv_more4:
                title = "新锐榜";
                list = xinshuRanks;
                break;
        }
        Intent intent = new Intent(getActivity(), TopActivity.class);
        intent.putExtra("title", title);
        // The extra is sent under the key list; the cast works because the field is an ArrayList.
        intent.putExtra("list", (Serializable) list);
        startActivity(intent);
    }

    /**
     * One GET returns all four rankings. getString yields each field under data as JSON text,
     * which Gson parses into a list of titles.
     */
    private void loadRankings() {
        RequestParams params = new RequestParams("http://s1.novel.example/rest/rank");

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("info", result);
                try {
                    JSONObject object = new JSONObject(result);
                    int error = object.getInt("error");
                    // A non-zero error skips every ranking and shows the server's desc as a toast.
                    // A malformed body or a missing key throws JSONException, which is only
                    // printed and stops processing at that step.
                    if (error == 0) {
                        JSONObject data = object.getJSONObject("data");
                        Gson gson = new Gson();
                        TypeToken<List<String>> typeToken = new TypeToken<List<String>>() {
                        };
                        fengyunRanks.addAll(gson.<List<String>>fromJson(data.getString("fengyun"), typeToken.getType()));
                        renqiRanks.addAll(gson.<List<String>>fromJson(data.getString("renqi"), typeToken.getType()));
                        tuijianRanks.addAll(gson.<List<String>>fromJson(data.getString("tuijian"), typeToken.getType()));
                        xinshuRanks.addAll(gson.<List<String>>fromJson(data.getString("xinshu"), typeToken.getType()));
                        // Each preview grid shows at most the first three titles of its ranking.
                        if (fengyunRanks.size() > 3)
                            fengyunNames.addAll(fengyunRanks.subList(0, 3));
                        else fengyunNames.addAll(fengyunRanks);
                        // e.g. a ranking of five titles previews titles one to three while its
                        // more link carries all five; a ranking of two previews both. Each preview
                        // starts its own searches at once, so the four grids fill independently,
                        // in whatever order their searches finish.
                        loadBooksForRank(fengyunNames, 1);
                        if (renqiRanks.size() > 3)
                            renqiNames.addAll(renqiRanks.subList(0, 3));
                        else renqiNames.addAll(renqiRanks);
                        loadBooksForRank(renqiNames, 2);
                        if (tuijianRanks.size() > 3)
                            tuijianNames.addAll(tuijianRanks.subList(0, 3));
                        else tuijianNames.addAll(tuijianRanks);
                        loadBooksForRank(tuijianNames, 3);
                        if (xinshuRanks.size() > 3)
                            xinshuNames.addAll(xinshuRanks.subList(0, 3));
                        else xinshuNames.addAll(xinshuRanks);
                        loadBooksForRank(xinshuNames, 4);
                    } else {
                        ToastUtil.showToast(object.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Request failures, cancellation and completion are not handled, so a failed load
            // leaves the grids empty with no message.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    // Looks up every title and adds the books found to the grid of the given rank (1-4).
    private void loadBooksForRank(List<String> list, final int rank) {
        // One search Single per title, kept in the list's order.
        List<Single<Book>> searches = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            searches.add(searchBookByKeyword(list.get(i)));
        }
        // zip hands results over in the order of the searches, whatever order they finish in. If
        // any one search fails, the whole zip fails, onError only logs, and this rank's grid gains
        // nothing.
        Single.zip(searches, new Function<Object[], List<Book>>() {
            @Override
            public List<Book> apply(Object[] objects) throws Exception {
                List<Book> books = new ArrayList<>();
                for (int i = 0; i < objects.length; i++) {
                    Book book = (Book) objects[i];
                    // Results with a null or empty id are dropped. For example, titles A, B and C
                    // where B matched nothing give a grid of A and C, as long as the placeholder
                    // Book for B has no id.
                    if (!TextUtils.isEmpty(book.getId())) books.add(book);
                }
                return books;
            }
        }).compose(new SingleTransformer<List<Book>, List<Book>>() {
            @Override
            public SingleSource<List<Book>> apply(Single<List<Book>> upstream) {
                // Subscribing on io keeps the blocking postSync calls off the main thread. zip
                // subscribes to its sources in turn and each one blocks until its response, so a
                // rank's searches run one after another. Results come back on the main thread,
                // where the lists and adapters are changed.
                return upstream
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new SingleObserver<List<Book>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<Book> list) {
                addBooksToRank(list);
            }

            @Override
            public void onError(Throwable e) {
                Logger.errorWithDefaultTag(e);
            }

            // rank picks the list and adapter: 1 is fengyun, 2 renqi, 3 tuijian and 4 xinshu,
            // matching the calls in loadRankings; any other value adds nothing.
            private void addBooksToRank(List<Book> list) {
                switch (rank) {
                    case 1:
                        fengyunBooks.addAll(list);
                        fengyunAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        renqiBooks.addAll(list);
                        renqiAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        tuijianBooks.addAll(list);
                        tuijianAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        xinshuBooks.addAll(list);
                        xinshuAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
    }

    /**
     * Returns a lazy Single: no request is made until it is subscribed, and each subscription
     * posts again. The JSON body asks for at most one result from offset zero, with size and
     * offset sent as strings.
     */
    public Single<Book> searchBookByKeyword(final String keyword) {
        return Single.create(new SingleOnSubscribe<Book>() {
            @Override
            public void subscribe(SingleEmitter<Book> emitter) throws Exception {
                try {
                    RequestParams params = new RequestParams("http://s1.novel.example/rest/searchbykeyword");
                    params.addHeader("Content-Type", "application/json");
                    JSONObject object = new JSONObject();
                    object.put("keyword", keyword);
                    object.put("size", "1");
                    object.put("offset", "0");
                    params.setBodyContent(object.toString());
                    // postSync blocks the calling thread until the response arrives, so this
                    // Single has to be subscribed off the main thread, as loadBooksForRank does.
                    String result = x.http().postSync(params, String.class);
                    JSONObject response = new JSONObject(result);
                    int error = response.getInt("error");
                    // A Book is emitted only when the response reports error 0; otherwise the
                    // search fails with the server's desc.
                    if (error == 0) {
                        String data = response.getString("data");
                        Gson gson = new Gson();
                        TypeToken<List<Book>> listTypeToken = new TypeToken<List<Book>>() {
                        };
                        List<Book> list = gson.fromJson(data, listTypeToken.getType());
                        // An empty result list still succeeds, with a fresh Book, so one title
                        // without a match does not fail the whole zip.
                        if (list.size() > 0)
                            emitter.onSuccess(list.get(0));
                        else emitter.onSuccess(new Book());
                    } else {
                        emitter.onError(new Throwable(response.getString("desc")));
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    emitter.onError(throwable);
                }
            }
        });
    }


}
