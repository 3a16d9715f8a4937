/*
 * Runs the book reading screen. It takes the book from the launching intent and loads its chapter
 * list from the local database or a JSON web service. It downloads chapter bodies in order into
 * cache files and hands the book to a PageLoader that draws pages in a PageView. PageLoader
 * callbacks drive the flow: a finished catalog stores titles and jumps to the start chapter, a
 * chapter request starts a download batch, and chapter or page changes report browsing and place
 * two native ads from chapter index 20 on. Network and database work runs on RxJava io threads,
 * with results delivered on the main thread, where a Handler opens a chapter once its body is
 * cached. onDestroy cancels the download subscriptions and nulls pageLoader, which the late
 * chapter-list callback checks.
 */
package com.tellarix.qbxs.ui.activity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;
import com.tellarix.qbxs.MyApplication;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.ChapterContent;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.gen.BookChapterBeanDao;
import com.tellarix.qbxs.model.gen.DaoSession;
import com.tellarix.qbxs.ui.readsetting.ReadSettingDialog;
import com.tellarix.qbxs.util.BehaviorUploader;
import com.tellarix.qbxs.util.CacheFiles;
import com.tellarix.qbxs.util.DisplayUtil;
import com.tellarix.qbxs.util.IoUtils;
import com.tellarix.qbxs.util.Logger;
import com.tellarix.qbxs.util.ReadSettings;
import com.tellarix.qbxs.util.TextUtil;
import com.tellarix.qbxs.util.WindowUtil;
import com.tellarix.qbxs.widget.MyViewGroup;
import com.tellarix.qbxs.widget.page.ChapterInfo;
import com.tellarix.qbxs.widget.page.PageLoader;
import com.tellarix.qbxs.widget.page.PageView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * One PageLoader, created in initReader, lives for the whole activity. The menus, settings dialog,
 * ad containers and system bars are all toggled on the main thread around it.
 */
public class ReadActivity extends AppCompatActivity {

    private AppBarLayout topLayout;
    private Toolbar toolbar;
    private PageView pageView;
    private LinearLayout bottomLayout;
    private TextView textCatalog;
    private TextView textTypeface;
    private TextView textNightMode;

    private ReadSettingDialog readSettingsDialog;

    /**
     * Seeded from ReadSettings and flipped by the night mode button, which pushes each new value
     * into the loader.
     */
    private boolean nightMode = false;

    /**
     * Read once in onCreate and used by showSystemBars and hideSystemBars. applyBottomMargin and
     * onBackPressed read the setting afresh instead.
     */
    private boolean fullScreen = false;

    /**
     * Taken from the intent and set true when the user accepts the exit prompt. It gates
     * reading-record saves in onPause, chapter saves after an update, and the exit prompt itself.
     */
    private boolean isCollected = false;

    /**
     * Screen-dim wake lock built in initReader. It is acquired in onResume and released in
     * onPause, so it is held only while the activity is resumed.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * The four menu slide animations stay null until loadAnimations first runs from toggleMenu.
     */
    private Animation slideTopIn;
    private Animation slideTopOut;
    private Animation slideBottomIn;
    private Animation slideBottomOut;

    //广告容器
    private MyViewGroup halfAdContainer;
    /**
     * The half ad is added to halfAdSlot inside halfAdContainer, and closeHalfAd hides that
     * container. Each loadHalfAd call replaces halfAdLoader, and a newly loaded ad destroys the
     * previous halfAdView.
     */
    private RelativeLayout halfAdSlot;
    private ImageView closeHalfAd;
    private NativeExpressAD halfAdLoader;
    private NativeExpressADView halfAdView;

    /**
     * Same arrangement for the full-page ad, driven by loadFullAd and shown on a chapter's last
     * page.
     */
    private MyViewGroup fullAdContainer;
    private RelativeLayout fullAdSlot;
    private ImageView closeFullAd;
    private NativeExpressAD fullAdLoader;
    private NativeExpressADView fullAdView;

    //控制器
    private PageLoader pageLoader;
    /**
     * Holds the subscription of each chapter-content batch started by fetchChapterContents, so
     * onDestroy can cancel every batch.
     */
    private List<Subscription> chapterSubscriptions = new ArrayList<>();

    //展示信息
    private CollBookBean collBook;
    /**
     * Filled by onCategoryFinish with title-converted chapters, indexed by the same position
     * PageLoader passes to onChapterChange. It is empty until the catalog has finished.
     */
    private List<ChapterInfo> chapterList = new ArrayList<>();
    private String bookId;
    /**
     * Start chapter index from the intent, default 0. onCategoryFinish jumps there only when it is
     * above 0.
     */
    private int position;

    /**
     * The number of pages in the current chapter, as set by onPageCountChange.
     */
    private int pageCount;

    /**
     * 系统广播接收对象
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The battery action is sticky, so registering for it delivers the current level at
            // once; a missing level extra reads as 0. Time ticks arrive once a minute.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                pageLoader.updateBattery(level);
            } else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                pageLoader.updateTime();
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity, the main thread. onDestroy removes both message codes.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    break;
                // Sent after a chapter body is cached while the loader is still loading, so the
                // chapter is opened on the main thread's handler.
                case 2:
                    pageLoader.openChapter();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);

        //获取页面开启参数
        collBook = getIntent().getParcelableExtra("extra_coll_book");
        isCollected = getIntent().getBooleanExtra("extra_is_collected", false);
        position = getIntent().getIntExtra("position", 0);
        nightMode = ReadSettings.getInstance().isNightMode();
        fullScreen = ReadSettings.getInstance().isFullScreen();
        // The intent must carry the book; bookId is taken from it here and is used to build and
        // strip chapter ids throughout.
        bookId = collBook.getId();

        //初始化页面
        pageView = findViewById(R.id.pageView);
        topLayout = findViewById(R.id.layout_top);
        toolbar = findViewById(R.id.toolbar);
        bottomLayout = findViewById(R.id.layout_bottom);
        textCatalog = findViewById(R.id.tv_catalog);
        textTypeface = findViewById(R.id.tv_typeface);
        textNightMode = findViewById(R.id.tv_night_mode);
        halfAdContainer = findViewById(R.id.fl_container_half);
        halfAdSlot = findViewById(R.id.ad_container1);
        closeHalfAd = findViewById(R.id.iv_close_ad1);
        fullAdContainer = findViewById(R.id.fl_container_full);
        fullAdSlot = findViewById(R.id.ad_container2);
        closeFullAd = findViewById(R.id.iv_close_ad2);

        //初始化TopBar、阅读器
        initToolbar();
        // initReader must run before setListeners, since it creates pageLoader and
        // readSettingsDialog, which the listeners use. The listeners are registered before
        // loadChapters starts the chapter load.
        initReader();

        //注册监听
        setListeners();

        //加载章节
        loadChapters();

    }

    private void initToolbar() {
        // Skipped entirely when the layout has no toolbar. The back arrow routes to confirmExit,
        // the same exit path as the back key.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle(collBook.getBook());
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmExit();
                }
            });
            WindowUtil.setupSystemBars(this);
        }
    }

    private void initReader() {
        // On API levels 11 through 17 the page view is switched to a software layer.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The settings dialog gets this same loader, so its changes act on the pages being shown.
        pageLoader = pageView.getPageLoader(collBook);
        //初始化弹框
        readSettingsDialog = new ReadSettingDialog(this, pageLoader);
        //更新夜间日间按钮
        updateNightModeButton();
        //监听系统时间，电量情况
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        // Unregistered in onDestroy.
        registerReceiver(timeReceiver, intentFilter);
        //获取电源 防止休眠
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "keep bright");
        // Posting defers hiding the system bars until the page view's queue runs the task, after
        // this setup has finished.
        pageView.post(new Runnable() { // 延时执行
            public void run() {
                hideSystemBars();
            }
        });
        // 为TopBar增加状态栏高度的padding，为底部栏设置导航栏高度的margin
        applyStatusBarPadding();
        applyBottomMargin();
    }

    private void loadHalfAd() {
        try {
            // Requests a full-width, auto-height ad. The listener swaps the result into halfAdSlot
            // and renders it there.
            halfAdLoader = new NativeExpressAD(this, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    "YOUR_AD_APP_ID", "YOUR_HALF_AD_POS_ID", new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    Log.i("", "onADLoaded: " + adList.size());
                    if (halfAdView != null) {
                        halfAdView.destroy();
                    }
                    if (halfAdSlot.getChildCount() > 0) {
                        halfAdSlot.removeAllViews();
                    }
                    // Only the first ad of the list is used, which matches loadAD asking for one.
                    halfAdView = adList.get(0);
                    int patternType = halfAdView.getBoundData().getAdPatternType();
                    // Ads whose pattern type is 2 get a media listener whose callbacks all do
                    // nothing.
                    if (patternType == 2) {
                        halfAdView.setMediaListener(new NativeExpressMediaListener() {
                            @Override
                            public void onVideoInit(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoLoading(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoReady(NativeExpressADView nativeExpressADView, long l) { }

                            @Override
                            public void onVideoStart(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoPause(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoComplete(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) { }

                            @Override
                            public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {}

                            @Override
                            public void onVideoPageClose(NativeExpressADView nativeExpressADView) {}
                        });
                    }
                    halfAdSlot.addView(halfAdView);
                    halfAdView.render();
                }

                @Override
                public void onRenderFail(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADExposure(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADClicked(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADClosed(NativeExpressADView nativeExpressADView) {
                    // Closing the ad empties the slot and hides the container until onPageChange
                    // shows it again.
                    if (halfAdSlot != null && halfAdSlot.getChildCount() > 0) {
                        halfAdSlot.removeAllViews();
                        halfAdContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onNoAD(AdError adError) {
                    // Having no ad is only logged; the container keeps whatever visibility it had.
                    Log.i("", String.format("onNoAD, error code: %d, error msg: %s",
                            adError.getErrorCode(), adError.getErrorMsg()));
                }

                @Override
                public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                }
            });
            halfAdLoader.setVideoOption(new VideoOption.Builder()
                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
                    .setAutoPlayMuted(true) // 自动播放时为静音
                    .build());
            halfAdLoader.loadAD(1);
        } catch (NumberFormatException e) {
            // A NumberFormatException from the setup above is logged, and the slot is left as it
            // was.
            Log.w("info", "ad size invalid.");
        }
    }

    /**
     * Same flow as loadHalfAd for the full-page slot, with its own loader, view and position id.
     */
    private void loadFullAd() {
        try {
            fullAdLoader = new NativeExpressAD(this, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    "YOUR_AD_APP_ID", "YOUR_FULL_AD_POS_ID", new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    Log.i("", "onADLoaded: " + adList.size());
                    // Same replacement rule as the half slot: the old view is destroyed and the
                    // container emptied before the new ad is added.
                    if (fullAdView != null) {
                        fullAdView.destroy();
                    }
                    if (fullAdSlot.getChildCount() > 0) {
                        fullAdSlot.removeAllViews();
                    }
                    fullAdView = adList.get(0);
                    int patternType = fullAdView.getBoundData().getAdPatternType();
                    if (patternType == 2) {
                        fullAdView.setMediaListener(new NativeExpressMediaListener() {
                            @Override
                            public void onVideoInit(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoLoading(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoReady(NativeExpressADView nativeExpressADView, long l) { }

                            @Override
                            public void onVideoStart(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoPause(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoComplete(NativeExpressADView nativeExpressADView) { }

                            @Override
                            public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) { }

                            @Override
                            public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {}

                            @Override
                            public void onVideoPageClose(NativeExpressADView nativeExpressADView) {}
                        });
                    }
                    fullAdSlot.addView(fullAdView);
                    fullAdView.render();
                }

                @Override
                public void onRenderFail(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADExposure(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADClicked(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADClosed(NativeExpressADView nativeExpressADView) {
                    // Closing removes the ad view and hides the full container; the next chapter
                    // change from index 20 on requests a new one.
                    if (fullAdSlot != null && fullAdSlot.getChildCount() > 0) {
                        fullAdSlot.removeAllViews();
                        fullAdContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onNoAD(AdError adError) {
                    Log.i("", String.format("onNoAD, error code: %d, error msg: %s",
                            adError.getErrorCode(), adError.getErrorMsg()));
                }

                @Override
                public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                }

                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                }
            });
            fullAdLoader.setVideoOption(new VideoOption.Builder()
                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
                    .setAutoPlayMuted(true) // 自动播放时为静音
                    .build());
            fullAdLoader.loadAD(1);
        } catch (NumberFormatException e) {
            Log.w("info", "ad size invalid.");
        }
    }

    /**
     * Wires up the PageLoader callbacks, the page touch zones, the menu buttons and the page-turn
     * gestures of the two ad containers. It needs pageLoader and readSettingsDialog from
     * initReader.
     */
    private void setListeners() {
        //准备加载监听事件
        pageLoader.setPageLoadListener(new PageLoader.PageLoadListener() {
            @Override
            public void onChapterChange(int pos) {
                // No browse is reported before the catalog has filled chapterList.
                if (chapterList.size() > 0) {
                    ChapterInfo chapter = chapterList.get(pos);
                    // Stripping bookId and "_" from the id turns "abc_12" back into the chapter
                    // number "12".
                    BehaviorUploader.reportBrowseChapter(MyApplication.deviceId, MyApplication.mobile, chapter.getBook(), chapter.getAuthor(),
                            chapter.getId().substring(bookId.length() + 1), MyApplication.address);
                }
                // From chapter index 20 on, every chapter change hides both ad containers and
                // requests a fresh half and full ad. For example, moving to index 19 does neither,
                // and moving to index 20 does both.
                if (pos >= 20) {
                    halfAdContainer.setVisibility(View.GONE);
                    fullAdContainer.setVisibility(View.GONE);
                    loadHalfAd();
                    loadFullAd();
                }
            }

            @Override
            public void requestChapters(List<ChapterInfo> chapterInfos) {
                // The requested chapters are downloaded as one ordered batch, and each body is
                // written to the cache.
                fetchChapterContents(bookId, chapterInfos);

                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCategoryFinish(List<ChapterInfo> chapterInfos) {
                // Titles are converted in place on the loader's own ChapterInfo objects before
                // being copied into chapterList.
                for (ChapterInfo chapter : chapterInfos) {
                    chapter.setTitle(TextUtil.convert(chapter.getTitle(), pageView.getContext()));
                }
                chapterList.clear();
                chapterList.addAll(chapterInfos);

                // Position 0 needs no jump, so only a later start chapter is skipped to.
                if (position > 0) {
                    pageLoader.skipToChapter(position);
                }
            }

            @Override
            public void onPageCountChange(int num) {
                pageCount = num;
            }

            @Override
            public void onPageChange(int pos) {
                // Ads are placed only in chapters from index 20 on; earlier chapters leave both
                // containers as they are.
                if (pageLoader.getChapterPos() >= 20) {
                    // pageCount holds the page count of the current chapter. With 10 pages, the
                    // half-height ad can appear on page index 8, and only if that page reserved ad
                    // space.
                    if (pos == pageCount - 2) {
                        if (pageLoader.pageList.get(pos) != null && pageLoader.pageList.get(pos).hasAdSpace) {
                            halfAdContainer.setVisibility(View.VISIBLE);
                        } else {
                            halfAdContainer.setVisibility(View.GONE);
                        }
                    } else {
                        halfAdContainer.setVisibility(View.GONE);
                    }
                    // The full ad shows on the last page, for example index 9 of 10 pages, with no
                    // ad-space check.
                    if (pos == pageCount - 1) {
                        fullAdContainer.setVisibility(View.VISIBLE);
                    } else {
                        fullAdContainer.setVisibility(View.GONE);
                    }
                }
            }
        });

        //设置阅读点击区域
        pageView.setTouchListener(new PageView.TouchListener() {
            @Override
            public boolean onTouch() {
                // Returns false when the touch only closed the menu or the settings dialog, and
                // true when nothing was open.
                return !dismissPanels();
            }

            @Override
            public void cancel() {

            }

            @Override
            public void prePage() {
            }

            @Override
            public void nextPage() {
            }

            @Override
            public void center() {
                // A tap in the centre zone opens or closes the menu. The previous and next page
                // zones add nothing here.
                toggleMenu(true);
            }
        });
        textCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转至目录页面
                Intent intent = new Intent(ReadActivity.this, CatalogActivity.class);
                // Request code 111 is matched in onActivityResult, which jumps to the chapter that
                // the catalog returns.
                intent.putExtra("bookId", bookId);
                intent.putExtra("position", pageLoader.getChapterPos());
                startActivityForResult(intent, 111);
                toggleMenu(true);
            }
        });
        textTypeface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the menu this way leaves the system bars shown. The dialog's dismiss
                // listener hides them once the dialog closes.
                toggleMenu(false);
                readSettingsDialog.show();
            }
        });
        textNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nightMode) {
                    nightMode = false;
                } else {
                    nightMode = true;
                }
                // The new mode goes to the loader first, then the button is relabelled to offer
                // the opposite mode.
                pageLoader.setNightMode(nightMode);
                updateNightModeButton();
            }
        });
        readSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideSystemBars();
            }
        });

        closeHalfAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                halfAdContainer.setVisibility(View.GONE);
            }
        });
        closeFullAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullAdContainer.setVisibility(View.GONE);
            }
        });
        halfAdContainer.setListener(new MyViewGroup.MenuListener() {
            @Override
            public void onTurnPage(boolean next) {
                // Swipes on the half ad container turn one page either way.
                if (next) {
                    pageLoader.next();
                } else {
                    pageLoader.prev();
                }
            }
        });
        fullAdContainer.setListener(new MyViewGroup.MenuListener() {
            @Override
            public void onTurnPage(boolean next) {
                // On the full ad, which sits on a chapter's last page, next moves to the following
                // chapter while back still goes one page.
                if (next) {
                    pageLoader.nextChapter();
                } else {
                    pageLoader.prev();
                }
            }
        });
    }

    private void loadChapters() {
        // Books on the shelf read their stored chapters from the database on an io thread and
        // refresh the loader on the main thread. Other books go straight to the network fetch.
        if (isCollected) {
            //设置目录
            Single.create(new SingleOnSubscribe<List<BookChapterBean>>() {
                @Override
                public void subscribe(SingleEmitter<List<BookChapterBean>> e) {
                    DaoSession daoSession = DaoManager.getInstance().getDaoSession();
                    List<BookChapterBean> bookChapters = daoSession.getBookChapterBeanDao()
                            .queryBuilder().where(BookChapterBeanDao.Properties.BookId.eq(bookId))
                            .list();
                    e.onSuccess(bookChapters);
                }
            }).compose(new SingleTransformer<List<BookChapterBean>, List<BookChapterBean>>() {
                @Override
                public SingleSource<List<BookChapterBean>> apply(Single<List<BookChapterBean>> upstream) {
                    return upstream.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                }
            }).subscribe(new BiConsumer<List<BookChapterBean>, Throwable>() {
                @Override
                public void accept(List<BookChapterBean> bookChapters, Throwable throwable) {
                    onChaptersLoaded(bookChapters, throwable);
                }

                public void onChaptersLoaded(List<BookChapterBean> bookChapters, Throwable throwable) {
                    pageLoader.getCollBook().setBookChapters(bookChapters);
                    pageLoader.refreshChapterList();
                    // A network fetch follows when the database has no chapters, or when the book
                    // is remote and flagged as updated. A local book with stored chapters is not
                    // refetched here.
                    if (bookChapters.size() > 0) {
                        if (collBook.isHasUpdate() && !collBook.isLocal()) {
                            fetchBookChapters(bookId);
                        }
                    } else {
                        fetchBookChapters(bookId);
                    }
                    Logger.errorWithDefaultTag(throwable);
                }
            });
        } else {
            fetchBookChapters(bookId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful catalog result is used, and a missing position extra jumps to chapter
        // 0.
        if (resultCode == RESULT_OK) {
            if (requestCode == 111) {
                int newPosition = data.getIntExtra("position", 0);
                pageLoader.skipToChapter(newPosition);
            }
        }
    }

    /**
     * Posts the book id as JSON to the metadata endpoint with a blocking call on an io thread. It
     * builds one BookChapterBean per chapter number from 1 to m:last_chapter_id and delivers the
     * list on the main thread.
     */
    public void fetchBookChapters(String bookId) {
        Single.create(new SingleOnSubscribe<List<BookChapterBean>>() {
            @Override
            public void subscribe(SingleEmitter<List<BookChapterBean>> emitter) {
                try {
                    RequestParams bookMetaInfoParams = new RequestParams("http://api.example/rest/bookmetainfo");
                    bookMetaInfoParams.addHeader("Content-Type", "application/json");
                    JSONObject reqParams = new JSONObject();
                    reqParams.put("row", bookId);
                    bookMetaInfoParams.setBodyContent(reqParams.toString());
                    String bookMetaInfoString = x.http().postSync(bookMetaInfoParams, String.class);
                    JSONObject bookMetaInfo = new JSONObject(bookMetaInfoString);
                    // A non-zero error code fails with the server's desc text, and parse or network
                    // failures are forwarded too, so the error handler runs.
                    if (0 == bookMetaInfo.getInt("error")) {
                        JSONObject data = bookMetaInfo.getJSONObject("data");
                        String book = data.getString("m:book");
                        String author = data.getString("m:author");
                        String source = data.getString("m:source");
                        int lastChapterId = data.getInt("m:last_chapter_id");
                        List<BookChapterBean> chapterList = new ArrayList<>();
                        for (int i = 1; i <= lastChapterId; ++i) {
                            // A number missing its name key or its count key is skipped, leaving a
                            // gap. For example, with a last id of 5 and no keys for 3, the ids are
                            // _1, _2, _4 and _5.
                            if (!data.has("m:c" + i + "n") || !data.has("m:c" + i + "c")) continue;
                            BookChapterBean bookChapterBean = new BookChapterBean();
                            // The chapter id is the book id, "_" and the 1-based chapter number,
                            // e.g. book id "abc" and i = 12 give "abc_12". Callers strip bookId
                            // and "_" again to recover "12", so the number must stay a plain
                            // suffix.
                            bookChapterBean.setId(bookId + "_" + i);
                            bookChapterBean.setBook(book);
                            bookChapterBean.setAuthor(author);
                            bookChapterBean.setSource(source);
                            bookChapterBean.setName(data.getString("m:c" + i + "n"));
                            bookChapterBean.setCount(data.getInt("m:c" + i + "c"));
                            bookChapterBean.setBookId(bookId);
                            chapterList.add(bookChapterBean);
                        }
                        emitter.onSuccess(chapterList);
                    } else {
                        emitter.onError(new Throwable(bookMetaInfo.getString("desc")));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).compose(new SingleTransformer<List<BookChapterBean>, List<BookChapterBean>>() {
            @Override
            public SingleSource<List<BookChapterBean>> apply(Single<List<BookChapterBean>> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new Consumer<List<BookChapterBean>>() {
            @Override
            public void accept(List<BookChapterBean> bookChapters) {
                onChaptersFetched(bookChapters);
            }

            public void onChaptersFetched(List<BookChapterBean> bookChapters) {
                // pageLoader is null after onDestroy, so a result that arrives late is dropped.
                if (pageLoader != null) {
                    // If the loader already had chapters, loaded from the database, the new list
                    // replaces them but is stored only for a book on the shelf flagged as updated.
                    // On a first load the list is always stored, even for a book not on the shelf.
                    if (pageLoader.getCollBook().getBookChapters() != null && pageLoader.getCollBook().getBookChapters().size() > 0) {
                        pageLoader.getCollBook().setBookChapters(bookChapters);
                        pageLoader.refreshChapterList();
                        if (collBook.isHasUpdate() && isCollected) {
                            saveChapters(bookChapters);
                        }
                    } else {
                        pageLoader.getCollBook().setBookChapters(bookChapters);
                        pageLoader.refreshChapterList();
                        saveChapters(bookChapters);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                onFetchError(throwable);
            }

            public void onFetchError(Throwable throwable) {
                // Fetch errors, including the server's desc message, are only logged, and the
                // loader keeps its current chapter list.
                Logger.errorWithDefaultTag(throwable);
            }
        });
    }

    public void saveChapters(final List<BookChapterBean> chapters){
        // Writes the chapters in one transaction on greenDAO's async session, so this method
        // returns before the rows are stored.
        DaoManager.getInstance().getDaoSession().startAsyncSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // insertOrReplace makes re-saving idempotent. The ids are rebuilt
                // deterministically as book id + number, so a refetch overwrites rows instead of
                // duplicating them.
                DaoManager.getInstance().getDaoSession().getBookChapterBeanDao().insertOrReplaceInTx(chapters);
                Log.d("ReadActivity", "saveBookChaptersWithAsync: 进行存储");
            }
        });
    }

    public void fetchChapterContents(String bookId, List<ChapterInfo> chapterInfos) {
        // Builds one deferred request per chapter and runs them one after another with
        // Single.concat, so bodies arrive in the same order as chapterInfos. titles holds the
        // titles in that order so each result can be paired with one.
        int size = chapterInfos.size();
        List<Single<ChapterContent>> requestList = new ArrayList<>(chapterInfos.size());
        final ArrayDeque<String> titles = new ArrayDeque<>(chapterInfos.size());
        for (int i = 0; i < size; ++i) {
            ChapterInfo chapterInfo = chapterInfos.get(i);
            requestList.add(Single.create(new SingleOnSubscribe<ChapterContent>() {
                @Override
                public void subscribe(SingleEmitter<ChapterContent> emitter) {
                    try {
                        RequestParams bookChapterParams = new RequestParams("http://api.example/rest/bookchapter");
                        bookChapterParams.addHeader("Content-Type", "application/json");
                        JSONObject chapterParams = new JSONObject();
                        chapterParams.put("book", chapterInfo.getBook());
                        chapterParams.put("author", chapterInfo.getAuthor());
                        chapterParams.put("source", chapterInfo.getSource());
                        // The server gets the numeric chapter suffix together with the book,
                        // author and source.
                        chapterParams.put("chapter", "" + chapterInfo.getId().substring(bookId.length() + 1));
                        bookChapterParams.setBodyContent(chapterParams.toString());
                        String bookChapterString = x.http().postSync(bookChapterParams, String.class);
                        JSONObject bookChapter = new JSONObject(bookChapterString);
                        // A non-zero error code is forwarded as a failure carrying the server's
                        // desc text, so it reaches the shared error handler; a failure that comes
                        // after onDestroy cancelled the batch is dropped.
                        if (0 == bookChapter.getInt("error")) {
                            String chapterContent = bookChapter.getString("data");
                            ChapterContent chapterContentBean = new ChapterContent();
                            chapterContentBean.setTitle(chapterInfo.getTitle());
                            // Line breaks arrive as <br> tags and are turned into newlines before
                            // the body is cached.
                            chapterContentBean.setBody(chapterContent.replace("<br>", "\n"));
                            emitter.onSuccess(chapterContentBean);
                        } else {
                            emitter.tryOnError(new Throwable(bookChapter.getString("desc")));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        emitter.tryOnError(e);
                    }
                }
            }));
            titles.add(chapterInfo.getTitle());
        }

        Single.concat(requestList)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ChapterContent>() {
                       // The first title is taken when the subscriber is built, before any result
                       // arrives, so it pairs with the first request.
                       String currentTitle = titles.poll();
                       @Override
                       public void onNext(ChapterContent chapterContent) {
                           onChapterContentLoaded(chapterContent);
                       }

                       @Override
                       public void onSubscribe(Subscription s) {
                           // All queued requests are asked for at once. concat still starts each
                           // one only after the previous one succeeds, and the first failure ends
                           // the rest of the batch.
                           s.request(Integer.MAX_VALUE);
                           chapterSubscriptions.add(s);
                       }

                       public void onChapterContentLoaded(ChapterContent chapterContent) {
                           //存储Chapter到文件
                           saveChapterFile(bookId, currentTitle, chapterContent.getBody());
                           if (pageLoader.getPageStatus() == PageLoader.STATUS_LOADING) {
                               mHandler.sendEmptyMessage(2);
                           }
                           // Advancing after the save keeps currentTitle on the next undelivered
                           // chapter, both for the next result and for onError.
                           currentTitle = titles.poll();
                       }

                       @Override
                       public void onError(Throwable t) {
                           // currentTitle is the title of the next content not yet delivered. This
                           // test therefore matches only when the very first requested chapter
                           // failed. Only then, and only while the loader is still loading, is the
                           // reader told the chapter failed. Later failures are just logged.
                           if (chapterInfos.get(0).getTitle().equals(currentTitle) && pageLoader.getPageStatus() == PageLoader.STATUS_LOADING) {
                                pageLoader.chapterError();
                           }
                           Logger.errorWithDefaultTag(t);
                       }

                       @Override
                       public void onComplete() {

                       }
                   }
                );
    }

    /**
     * 存储章节到本地
     *
     * @param bookId
     * @param chapterName
     * @param content
     */
    public void saveChapterFile(String bookId, String chapterName, String content) {
        // FileWriter replaces any existing file for this chapter. An IOException is only printed
        // and the writer is closed in finally, so the caller never sees the failure.
        File file = CacheFiles.getCacheFile(bookId, chapterName);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(content);
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(bw);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Held from here until onPause; each acquire is paired with that release.
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWakeLock.release();
        // Only books on the shelf save their reading position.
        if (isCollected) {

            pageLoader.saveRecord();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in initReader is removed. Pending handler messages are dropped
        // before the loader is closed and nulled, so no queued openChapter reaches a null loader.
        unregisterReceiver(timeReceiver);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        pageLoader.closeBook();
        pageLoader = null;
        // The content callbacks read pageLoader, which is null from here on, so every batch's
        // subscription is cancelled too.
        for (Subscription subscription : chapterSubscriptions) {
            subscription.cancel();
        }
        // Ad views exist only if an ad ever loaded, so each one is destroyed only when present.
        if (halfAdView != null) {
            halfAdView.destroy();
        }
        if (fullAdView != null) {
            fullAdView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With volume paging on, a volume key turns a page and returns the loader's result instead
        // of changing the volume. Otherwise, and for all other keys, the default handling applies.
        boolean isVolumeTurnPage = ReadSettings.getInstance().isVolumeTurnPage();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (isVolumeTurnPage) {
                    return pageLoader.prev();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isVolumeTurnPage) {
                    return pageLoader.next();
                }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void updateNightModeButton() {
        // The button offers the opposite mode: in night mode it shows the day label with the
        // morning icon, and otherwise the night label and icon.
        if (nightMode) {
            textNightMode.setText("日间");
            Drawable top = ContextCompat.getDrawable(this, R.drawable.ic_read_menu_morning);
            textNightMode.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        } else {
            textNightMode.setText("夜间");
            Drawable top = ContextCompat.getDrawable(this, R.drawable.ic_read_menu_night);
            textNightMode.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        }
    }

    /**
     * The navigation bar is changed only in full-screen mode, judged by the fullScreen value read
     * in onCreate.
     */
    private void showSystemBars() {
        // 显示系统状态栏
        WindowUtil.showStatusBar(this);
        // 全屏时显示系统导航栏
        if (fullScreen) {
            WindowUtil.showNavigationBar(this);
        }
    }

    private void hideSystemBars() {
        // 隐藏系统状态栏
        WindowUtil.hideStatusBar(this);
        // 全屏时隐藏系统导航栏
        if (fullScreen) {
            WindowUtil.hideNavigationBar(this);
        }
    }

    private void applyStatusBarPadding() {
        // From KitKat on, the top bar gets the status bar height as top padding, and its other
        // sides are set to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight= DisplayUtil.getStatusBarHeight();
            topLayout.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * 设置底部操作栏
     */
    private void applyBottomMargin() {
        // Unlike the system bar methods, this reads the full-screen setting at call time. Setting
        // the margin to 0 in the other branch undoes a margin applied earlier.
        if (ReadSettings.getInstance().isFullScreen()) {
            ViewGroup.MarginLayoutParams params
                    = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
            params.bottomMargin = DisplayUtil.getNavigationBarHeight();
            bottomLayout.setLayoutParams(params);
        } else {
            ViewGroup.MarginLayoutParams params
                    = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
            params.bottomMargin = 0;
            bottomLayout.setLayoutParams(params);
        }
    }

    /**
     * 关闭面板
     */
    private boolean dismissPanels() {
        // System bars are hidden on every call. The menu is checked before the dialog, and true
        // means a panel was closed.
        hideSystemBars();
        if (topLayout.getVisibility() == View.VISIBLE) {
            toggleMenu(true);
            return true;
        } else if (readSettingsDialog.isShowing()) {
            readSettingsDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * hideBarsOnClose only decides whether closing the menu also hides the system bars. Opening
     * always shows them.
     */
    private void toggleMenu(boolean hideBarsOnClose) {
        // Closing starts the slide-out animations and then sets GONE; opening sets VISIBLE first
        // so the slide-in is seen. The top and bottom bars always change together.
        loadAnimations();
        if (topLayout.getVisibility() == View.VISIBLE) {
            topLayout.startAnimation(slideTopOut);
            bottomLayout.startAnimation(slideBottomOut);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            if (hideBarsOnClose) {
                hideSystemBars();
            }
        } else {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.startAnimation(slideTopIn);
            bottomLayout.startAnimation(slideBottomIn);

            showSystemBars();
        }
    }

    //lazy loading
    private void loadAnimations() {
        // All four animations are loaded together, so a non-null slideTopIn means the rest are
        // set. The two slide-out animations are forced to 200 ms.
        if (slideTopIn != null) return;
        slideTopIn = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
        slideTopOut = AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
        slideBottomIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        slideBottomOut = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        slideTopOut.setDuration(200);
        slideBottomOut.setDuration(200);
    }

    @Override
    public void onBackPressed() {
        // With the menu open, back closes it only outside full-screen mode; in full-screen mode it
        // goes on to confirmExit.
        if (topLayout.getVisibility() == View.VISIBLE) {
            if (!ReadSettings.getInstance().isFullScreen()) {
                toggleMenu(true);
                return;
            }
        } else if (readSettingsDialog.isShowing()) {
            readSettingsDialog.dismiss();
            return;
        }
        confirmExit();
    }

    private void confirmExit() {
        // The shelf prompt appears only for a remote book that is not on the shelf and whose
        // chapter list is not empty; every other case exits at once.
        if (!collBook.isLocal() && !isCollected && !collBook.getBookChapters().isEmpty()) {
            // 询问是否放入书架
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("加入书架");
            dialog.setMessage("喜欢本书就加入书架吧");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting marks the book collected, stamps the last-read time, starts the
                    // async save and exits without waiting for the save to finish.
                    isCollected = true;
                    collBook.setLastRead(TextUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
                    saveCollBook(collBook);
                    exit();
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            dialog.create().show();
        } else {
            exit();
        }
    }

    public void saveCollBook(final CollBookBean collBook) {
        // Stores the book's chapters, when present, and the book row in one async transaction.
        // insertOrReplace overwrites a book that is already stored.
        DaoSession daoSession = DaoManager.getInstance().getDaoSession();
        daoSession.startAsyncSession().runInTx(new Runnable() {
            @Override
            public void run() {
                if (null != collBook.getBookChapters()) {
                    daoSession.getBookChapterBeanDao().insertOrReplaceInTx(collBook.getBookChapters());
                }
                daoSession.getCollBookBeanDao().insertOrReplace(collBook);
            }
        });
    }

    private void exit() {
        Intent intent = new Intent();
        // The caller gets the current chapter index and the shelf flag. super.onBackPressed then
        // finishes the screen without re-entering this class's onBackPressed, which would prompt
        // again.
        intent.putExtra("position", pageLoader.getChapterPos());
        intent.putExtra("isCollected", isCollected);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
