package com.zaltavik.software.ecgcivilianversion.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zaltavik.software.brsbtlibrary.entry.HeartRateInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.brsbtlibrary.myapi.RegexOpinion;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.adapter.MyOkHttpImageTask;
import com.zaltavik.software.ecgcivilianversion.adapter.MyOkHttpTask;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;
import com.zaltavik.software.ecgcivilianversion.cache.CacheManager;
import com.zaltavik.software.ecgcivilianversion.cache.CachePageNamesManager;
import com.zaltavik.software.ecgcivilianversion.util.DataManager;
import com.zaltavik.software.ecgcivilianversion.util.FileUtil;
import com.zaltavik.software.ecgcivilianversion.util.GatherArgumentsSetting;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.HistoryDataManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.GridHRV;
import com.zaltavik.software.ecgcivilianversion.view.HRVLineView;
import com.zaltavik.software.ecgcivilianversion.view.HistoryHeartRateView;
import com.zaltavik.software.ecgcivilianversion.view.MyViewPager;
import com.zaltavik.software.ecgcivilianversion.view.NumberRulerView;
import com.zaltavik.software.ecgcivilianversion.view.ReportPageChoiceView;
import com.zaltavik.software.ecgcivilianversion.view.ScatterDiagramView;
import com.zaltavik.software.ecgcivilianversion.view.StabilityView;
import com.zaltavik.software.ecgcivilianversion.view.StaminaPieView;
import com.zaltavik.software.ecgcivilianversion.view.StressRulerView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the shared click listener for the search icon, the report-return icon and the share
 * icon, dispatching on view id in onClick; every other widget gets its own anonymous listener in
 * initView or initDialog.
 */
public class EcgReportCheckFragment extends Fragment implements View.OnClickListener {
    /**
     * Tag for Log output; it is built from EcgDataShowFragment's class, so entries written from
     * here appear under that class's name.
     */
    private final String TAG = EcgDataShowFragment.class.getSimpleName();

    /**
     * Root layout from onCreateView; only the NIGHT and YOUTH styles inflate one, and every later
     * lookup on it assumes it has been set.
     */
    private View view;
    /**
     * Report pages inflated once in initView and kept for the fragment's life; the same View
     * objects are refilled for each record and shared across the three page lists.
     */
    private View viewEcgBase;
    private View viewGridHrv;
    private View viewScatterDiagram;
    private View viewStressTest;
    private View viewDoctorReport;
    private View viewArrhythmia;
    private ImageView im_return;
    private ImageView im_reportReturn;
    private ImageView im_reportSearch;
    private ImageView im_reportShare;
    private TextView tv_reportError;

    private GatherArgumentsSetting gatherArgumentsSetting;
    private CachePageNamesManager cachePageNamesManager;

    /**
     * Page indicator inside the sliding menu; its sum is set to the current page count and its
     * choice follows the selected pager page.
     */
    private ReportPageChoiceView rpc_view;

    /**
     * Search dialog built once in initDialog and shown with searchView as its content by
     * showSearch.
     */
    private Dialog dialog;
    private TextView tv_reportSearch;
    private View searchView;
    private EditText et_searchNumber;
    private RadioGroup rg_searchMode;

    private String name = "";

    /**
     * Spinner rows: a copy of GatherUsersManager's list with one extra entry, user_id "*",
     * appended last by setUserList.
     */
    private List<Map<String, String>> userList;
    private SimpleAdapter spinnerAdapter;
    private Spinner sp_userChoice;

    //报告上端信息
    private TextView tv_userName;
    private TextView tv_userSex;
    private TextView tv_userAge;

    //历史记录
    private List<Map<String, String>> dateList = new ArrayList<>();
    private ListView lv_ecgReportCheck;
    private SimpleAdapter simpleAdapter;

    //心率曲线
    private HistoryHeartRateView hhrv_main;
    /**
     * Raw ECG bytes for the shown record, three bytes per sample; it starts as a 6000-byte zero
     * buffer and is replaced by each raw-data download in netRequest.
     */
    private byte[] historyByte;
    /**
     * Decoded samples for the current strip page, rebuilt as a fresh 6000-int array on every
     * setHistoryData call and handed to the heart-rate view.
     */
    private int[] historyData;
    /**
     * Divisor for the heart-rate chart's data length, set by netRequest from the file name before
     * its downloads start.
     */
    private int isSingle;
    private TextView tv_test_date;

    //散点图
    private ScatterDiagramView sdv_main;

    //viewPager
    private MyViewPager vp_report;

    //nrv
    private NumberRulerView nrv_sport;

    /**
     * Holder for nrv_sport; it is inflated from view_ruler but not added to any parent here, while
     * nrv_sport is updated alongside the page counter.
     */
    private View contentView;

    //信息管理
    private DataManager dataManager;
    /**
     * Source of the user maps read by setUserList and by initMenuBeforeShow when it fills the
     * report header.
     */
    private GatherUsersManager gatherUsersManager;
    /**
     * Kept so onDestroyView can unregister exactly the listener instance registered in
     * initHistoryDataManager.
     */
    private GatherUsersManager.OnInitListener usersListener;
    private HistoryDataManager historyDataManager;
    private HRVLineView hrvLineView;
    private TextView tv_ecgPage;
    private TextView tv_lastPage;
    private TextView tv_nextPage;

    private MainActivity mainActivity;
    private TextView tv_doctorReport;
    private ImageView im_doctorSign;
    private TextView tv_sdBig;
    private ImageView im_sdBigMap;
    private GridView gv_sdMap;

    //散点图
    private SimpleAdapter sdAdapter;
    /**
     * Capture of the first five automatic report pages, taken at the end of showReportMenu and
     * written to a file by saveBitmap.
     */
    private Bitmap bitmap;
    /**
     * File-name part for saveBitmap: the record's user_id, or pe_phone for a list click in MEC
     * mode, followed by start_date.
     */
    private String imageName;

    //统计图
    private StaminaPieView spv_military;
    private StressRulerView srv_military;
    private TextView tv_moreSevere;
    private TextView tv_mild;
    private TextView tv_medium;
    private TextView tv_severe;
    private TextView tv_mostSevere;

    /**
     * Chooses among the common, sport, military and MEC record lists; each choice reloads the
     * history and swaps the pager's page list.
     */
    private RadioGroup rg_testMode;

    private StressRulerView srv_one;
    private StressRulerView srv_two;
    private StressRulerView srv_three;
    private StressRulerView srv_four;
    private StressRulerView srv_five;
    private StressRulerView srv_six;
    private StressRulerView srv_seven;
    private StabilityView sv_one;
    /**
     * Right-side menu holding the report pager; with dragging disabled it is opened only by
     * showReportMenu and closed through showContent.
     */
    private SlidingMenu slidingMenuReport;

    private ListView lv_arrhythmia;
    private SimpleAdapter adapterArrhythmia;
    /**
     * Sixteen rows built by initArrhythmia, each with a colour, a name, a background shape and a
     * count string that starts as "0".
     */
    private List<Map<String, Object>> listArrhythmia;
    private GridHRV gh_arrhythmia;
    private GridHRV gh_hrr;
    private GridHRV gh_hr;

    private GridHRV gh_fd;
    private GridHRV gh_nl;
    private GridHRV gh_td;

    /**
     * Grid rows for the scatter-diagram thumbnails, one map per smallMap entry under the key
     * im_sd.
     */
    private List<Map<String, Object>> sdList;
    /**
     * Six pages used for common and MEC tests; captureView draws only the first five of them.
     */
    private ArrayList<View> listAutomaticTest;
    /**
     * Two pages each for work and sport tests: the shared ECG base page plus that mode's own page.
     */
    private List<View> listWorkTest;
    private List<View> listSportTest;

    private View viewSportTest;
    private View viewWorkTest;

    /**
     * Twelve thumbnails for the scatter-diagram grid; grid position i pairs with bigMap[i] and
     * scatterDiagramText[i], so the three arrays must keep the same length and order.
     */
    private Integer[] smallMap = {R.drawable.sd_map_small_1, R.drawable.sd_map_small_2,R.drawable.sd_map_small_3,
                    R.drawable.sd_map_small_4,R.drawable.sd_map_small_5,R.drawable.sd_map_small_6,
                    R.drawable.sd_map_small_7,R.drawable.sd_map_small_8,R.drawable.sd_map_small_9,
                    R.drawable.sd_map_small_10,R.drawable.sd_map_small_11,R.drawable.sd_map_small_12};

    private Integer[] bigMap = {R.drawable.sd_map_big_1, R.drawable.sd_map_big_2,R.drawable.sd_map_big_3,
            R.drawable.sd_map_big_4,R.drawable.sd_map_big_5,R.drawable.sd_map_big_6,
            R.drawable.sd_map_big_7,R.drawable.sd_map_big_8,R.drawable.sd_map_big_9,
            R.drawable.sd_map_big_10,R.drawable.sd_map_big_11,R.drawable.sd_map_big_12};

    /**
     * Sixteen row colours, read by index in initArrhythmia's 0 to 15 loop, so the count must not
     * drop below sixteen.
     */
    private Integer[] arrhythmia = {R.color.arrhythmia_1, R.color.arrhythmia_2,R.color.arrhythmia_3,
            R.color.arrhythmia_4,R.color.arrhythmia_5,R.color.arrhythmia_6,
            R.color.arrhythmia_7,R.color.arrhythmia_8,R.color.arrhythmia_9,
            R.color.arrhythmia_10,R.color.arrhythmia_11,R.color.arrhythmia_12,
            R.color.arrhythmia_13,R.color.arrhythmia_14,R.color.arrhythmia_15,
            R.color.arrhythmia_16};

    /**
     * Captions shown under an enlarged scatter-diagram image, indexed by the grid position that
     * was tapped.
     */
    private String[] scatterDiagramText = {"正常窦性心律3",
            " 窦性心律伴室上性早搏（包括联律性早搏）",
            "窦性心律伴室性早搏（包括联律性早搏）",
            "持续性心房颤动365",
            "持续性心房扑动",
            "心房颤动伴室性早搏",
            " 心房颤动伴室内差异性传导",
            "心房颤动合并心房扑动3",
            "传导阻滞",
            "并行心律3",
            "心房颤动伴结性逸搏3",
            "窦性心律伴发作性心房颤动3"};

    //ecgPage
    private int ecgPageNumber = 0;
    /**
     * Page count of the ECG strip, recomputed by initMenuBeforeShow from the record duration; the
     * page buttons keep ecgPageNumber between 0 and this value minus one.
     */
    private int ecgPageNumberMax = 10;

    private int myPosition = 0;
    //推送的记录，等列表加载后显示
    private String pushTestId;

    /**
     * Inflates the style's layout, then runs initView, initDialog and initHistoryDataManager in
     * that order; the record list and spinner that the history and user listeners fill are looked
     * up in initView, so it has to run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_report_check_night, container, false);
                break;
            case SettingManager.STYLE_YOUTH:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_report_check_youth, container, false);
                break;
        }

        // Stored for the return button and for toasts from the download callbacks; the cast
        // requires the host activity to be MainActivity.
        mainActivity = (MainActivity) getActivity();
        im_return = (ImageView) view.findViewById(R.id.im_history_report_night_return);
        im_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.returnMain();
            }
        });

        dataManager = DataManager.getInstance();
        gatherArgumentsSetting = GatherArgumentsSetting.getInstance();

        cachePageNamesManager = CachePageNamesManager.getInstance();
        cachePageNamesManager.getPageNames();

        initView();
        initDialog();
        initHistoryDataManager();

        return view;
    }


    /**
     * Builds the search dialog: a title-less Dialog, a style-specific content view, an OK button
     * that validates input per search mode, and a radio group that switches between phone and
     * number search.
     */
    private void initDialog() {
        dialog = new Dialog(getContext());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:
                searchView = layoutInflater.inflate(R.layout.dialog_report_search_night, null);
                break;
            case SettingManager.STYLE_YOUTH:
                searchView = layoutInflater.inflate(R.layout.dialog_report_search_youth, null);
                break;
        }

        tv_reportSearch = (TextView) searchView.findViewById(R.id.tv_search_ok);
        tv_reportSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On valid input the manager receives the value and reloads, and the dialog
                // closes; on invalid input only a toast appears and the dialog stays open for
                // another try.
                switch (historyDataManager.getSearchMode()){
                    case HistoryDataManager.SEARCH_PHONE:
                        if(et_searchNumber.getText()!=null&&RegexOpinion.isPhoneNo(et_searchNumber.getText().toString())){
                            historyDataManager.setPhoneNumber(et_searchNumber.getText().toString());
                            historyDataManager.initHistoryDataManager();
                            dialog.dismiss();
                        }else {
                            Toast.makeText(getContext(), "手机号输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Date search has no typed input to check; it reloads the history but leaves
                    // the dialog open.
                    case HistoryDataManager.SEARCH_DATE:
                        historyDataManager.initHistoryDataManager();
                        break;
                    case HistoryDataManager.SEARCH_NUMBER:
                        // Any non-empty text is accepted as an examination number; length is the
                        // only check.
                        if(et_searchNumber.getText()!=null&&et_searchNumber.getText().toString().length()>0){
                            historyDataManager.setMecNumber(et_searchNumber.getText().toString());
                            historyDataManager.initHistoryDataManager();
                            dialog.dismiss();
                        }else {
                            Toast.makeText(getContext(), "体检号输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        // Looked up after the OK listener is registered; that listener reads it only when clicked,
        // so this order is harmless.
        et_searchNumber = (EditText) searchView.findViewById(R.id.et_search_number);

        rg_searchMode = (RadioGroup) searchView.findViewById(R.id.rg_search_mode);
        rg_searchMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                // Only the phone and number buttons map to a mode; any other checked id leaves
                // both the manager's mode and the hint unchanged.
                switch (checkedId){
                    case R.id.rb_search_phone:
                        historyDataManager.setSearchMode(HistoryDataManager.SEARCH_PHONE);
                        et_searchNumber.setHint(R.string.mec_phone_number);
                        break;
                    case R.id.rb_search_number:
                        historyDataManager.setSearchMode(HistoryDataManager.SEARCH_NUMBER);
                        et_searchNumber.setHint(R.string.mec_number);
                        break;
                }
            }
        });

    }

    /**
     * Registers the listeners through which HistoryDataManager and GatherUsersManager deliver
     * results: the history listener swaps dateList and the record list's adapter, and the users
     * listener rebuilds the spinner and routes each choice into the history filter.
     */
    private void initHistoryDataManager() {
        historyDataManager = HistoryDataManager.getInstance();

        historyDataManager.setOnHistoryDataListener(new HistoryDataManager.OnHistoryDataListener() {
            @Override
            public void onInit() {
                // dateList is replaced by the manager's list rather than copied, and a new adapter
                // is built over it, so list clicks read the same maps that the adapter shows.
                dateList = historyDataManager.getHistoryList();
                switch (SettingManager.getInstance().getStyle()){
                    case SettingManager.STYLE_NIGHT:
                        simpleAdapter = new SimpleAdapter(CrashApplication.getInstance(), dateList,
                                R.layout.item_ecg_report_check_night, new String[]{"start_date_time", "gather_time"}
                                , new int[]{R.id.tv_gather_date, R.id.tv_gather_time});
                        break;
                    case SettingManager.STYLE_YOUTH:
                        simpleAdapter = new SimpleAdapter(CrashApplication.getInstance(), dateList,
                                R.layout.item_ecg_report_check_youth, new String[]{"start_date_time", "gather_time"}
                                , new int[]{R.id.tv_gather_date, R.id.tv_gather_time});
                        break;
                }
                lv_ecgReportCheck.setAdapter(simpleAdapter);
                simpleAdapter.notifyDataSetChanged();
                // A test id pushed before its record was loaded is retried here;
                // publicShowReportDoctor clears pushTestId once it finds the record.
                if (pushTestId != null) {
                    publicShowReportDoctor(pushTestId);
                }
            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onError() {
                // On error the list is emptied; this branch picks the row layout by getNightMode,
                // whereas onInit picks it by style.
                dateList = new ArrayList<>();
                if (!SettingManager.getInstance().getNightMode()) {
                    simpleAdapter = new SimpleAdapter(CrashApplication.getInstance(), dateList,
                            R.layout.item_ecg_report_check, new String[]{"start_date_time", "gather_time"}
                            , new int[]{R.id.tv_gather_date, R.id.tv_gather_time});

                } else {
                    simpleAdapter = new SimpleAdapter(CrashApplication.getInstance(), dateList,
                            R.layout.item_ecg_report_check_night, new String[]{"start_date_time", "gather_time"}
                            , new int[]{R.id.tv_gather_date, R.id.tv_gather_time});
                }

                lv_ecgReportCheck.setAdapter(simpleAdapter);
                simpleAdapter.notifyDataSetChanged();
            }
        });

        gatherUsersManager = GatherUsersManager.getInstance();
        // The listener is stored in usersListener as it is set, so that onDestroyView can remove
        // the same instance.
        gatherUsersManager.setOnInitListener(usersListener = new GatherUsersManager.OnInitListener() {
            @Override
            public void onInit() {
                // setUserList runs before the activity check, so userList is rebuilt even when the
                // fragment is detached, while the spinner is left alone in that case.
                setUserList();
                Log.e("abcw", userList.size() + "");
                if (getActivity() != null) {
                    spinnerAdapter = new SimpleAdapter(getActivity(), userList,
                            R.layout.item_spinner, new String[]{"user_name"}, new int[]{R.id.tv_spinner});
                    sp_userChoice.setAdapter(spinnerAdapter);
                    // Selects the last row, which is the "*" entry that setUserList appends.
                    sp_userChoice.setSelection(userList.size() - 1);

                    sp_userChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // The chosen row's user_id, which is "*" for the appended row, becomes
                            // the history filter.
                            historyDataManager.setUserId(userList.get(position).get("user_id"));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    spinnerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError() {
                // The error path does the same work as onInit, so the spinner still shows at least
                // the "*" entry.
                setUserList();
                Log.e("abcw", userList.size() + "");
                if (getActivity() != null) {
                    spinnerAdapter = new SimpleAdapter(getActivity(), userList,
                            R.layout.item_spinner, new String[]{"user_name"}, new int[]{R.id.tv_spinner});
                    sp_userChoice.setAdapter(spinnerAdapter);
                    sp_userChoice.setSelection(userList.size() - 1);

                    sp_userChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            historyDataManager.setUserId(userList.get(position).get("user_id"));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    spinnerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Copies the manager's list through a raw-List cast, so each element is taken to be a
     * Map<String, String> with user_name and user_id keys; an empty manager list yields a list
     * holding only the appended entry.
     */
    private void setUserList() {
        if (gatherUsersManager.getList().size() > 0) {
            userList = new ArrayList<>((List<Map<String, String>>) (List) gatherUsersManager.getList());
        } else {
            userList = new ArrayList<>();
        }

        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("user_name", "所有用户");
        stringMap.put("user_id", "*");
        userList.add(stringMap);
    }

    /**
     * ui initial
     */
    private void initView() {
        // The sliding menu holds the report pager and its controls; after setMenu, findViewById on
        // the menu reaches widgets in the menu layout.
        slidingMenuReport = new SlidingMenu(getContext());

        // Each style inflates its own menu and all eight page views; a style other than NIGHT or
        // YOUTH leaves them null and the lookups below fail.
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:
                slidingMenuReport.setMenu(R.layout.slidingmenu_report_info_night);
                viewEcgBase = LayoutInflater.from(getContext()).inflate(R.layout.view_ecg_base_night, null);
                viewGridHrv = LayoutInflater.from(getContext()).inflate(R.layout.view_grid_hrv_night, null);
                viewScatterDiagram = LayoutInflater.from(getContext()).inflate(R.layout.view_scatter_diagram_night, null);
                viewStressTest = LayoutInflater.from(getContext()).inflate(R.layout.view_stress_night, null);
                viewDoctorReport = LayoutInflater.from(getContext()).inflate(R.layout.view_doctor_report_night, null);

                viewSportTest = LayoutInflater.from(getContext()).inflate(R.layout.view_grid_hrr_night,null);
                viewWorkTest = LayoutInflater.from(getContext()).inflate(R.layout.view_work_test_night, null);
                viewArrhythmia = LayoutInflater.from(getContext()).inflate(R.layout.view_arrhythmia_night,null);

                break;
            case SettingManager.STYLE_YOUTH:
                slidingMenuReport.setMenu(R.layout.slidingmenu_report_info_youth);
                viewEcgBase = LayoutInflater.from(getContext()).inflate(R.layout.view_ecg_base_youth, null);
                viewGridHrv = LayoutInflater.from(getContext()).inflate(R.layout.view_grid_hrv_youth,null);
                viewScatterDiagram = LayoutInflater.from(getContext()).inflate(R.layout.view_scatter_diagram_youth, null);
                viewStressTest = LayoutInflater.from(getContext()).inflate(R.layout.view_stress_youth, null);
                viewDoctorReport = LayoutInflater.from(getContext()).inflate(R.layout.view_doctor_report_youth, null);

                viewSportTest = LayoutInflater.from(getContext()).inflate(R.layout.view_grid_hrr_youth,null);
                viewWorkTest = LayoutInflater.from(getContext()).inflate(R.layout.view_work_test_youth, null);
                viewArrhythmia = LayoutInflater.from(getContext()).inflate(R.layout.view_arrhythmia_youth,null);
                break;

        }

        im_reportShare = (ImageView) slidingMenuReport.findViewById(R.id.im_report_share);
        im_reportShare.setOnClickListener(this);

        rpc_view = (ReportPageChoiceView) slidingMenuReport.findViewById(R.id.rpc_view);

        listAutomaticTest = new ArrayList();
        listSportTest = new ArrayList<>();
        listWorkTest = new ArrayList<>();

        // Insertion order fixes page positions: ECG base 0, arrhythmia 1, HRV grid 2, scatter
        // diagram 3, stress 4, doctor report 5. The add at index 1 runs on a one-element list, so
        // it simply appends.
        listAutomaticTest.add(viewEcgBase);
        listAutomaticTest.add(1,viewArrhythmia);
        listAutomaticTest.add(viewGridHrv);
        listAutomaticTest.add(viewScatterDiagram);
        listAutomaticTest.add(viewStressTest);
        listAutomaticTest.add(viewDoctorReport);

        // viewEcgBase sits in all three lists; this works because only one list backs the pager at
        // a time and destroyItem removes the view from its container.
        listSportTest.add(viewEcgBase);
        listSportTest.add(viewSportTest);

        listWorkTest.add(viewEcgBase);
        listWorkTest.add(viewWorkTest);

        vp_report = (MyViewPager) slidingMenuReport.findViewById(R.id.vp_report);
        vp_report.setCanScroll(true);
        // A limit of 6 keeps every page of the six-page list instantiated, so no page is destroyed
        // and removed from the pager while the user swipes.
        vp_report.setOffscreenPageLimit(6);
        vp_report.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with swipes and with setCurrentItem calls.
                rpc_view.setChoice(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_ruler, null);

        nrv_sport = (NumberRulerView) contentView.findViewById(R.id.nrv);

        sp_userChoice = (Spinner) view.findViewById(R.id.sp_user_choice);

        // 360000 / 60 = 6000 zero bytes, enough for setHistoryData to run before any download;
        // decoding that buffer gives 1999 zero samples and 4001 filler values.
        historyByte = new byte[360000 / 60];

        rg_testMode = (RadioGroup) view.findViewById(R.id.rg_test_mode);
        // The button is checked before the listener is attached, so startup triggers no mode
        // change or reload.
        rg_testMode.check(R.id.rb_common);
        rg_testMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                // Every mode change first clears the search flag, then sets the mode, reloads the
                // history and swaps the pager to the mode's page list.
                historyDataManager.setSearch(false);
                switch (checkedId){
                    case R.id.rb_common:
                        historyDataManager.setTestMode(HistoryDataManager.COMMON_MODE);
                        historyDataManager.initHistoryDataManager();
                        initViewPagerReport(listAutomaticTest);
                        im_reportSearch.setVisibility(View.GONE);
                        break;
                    case R.id.rb_sport:
                        historyDataManager.setTestMode(HistoryDataManager.SPORT_MODE);
                        historyDataManager.initHistoryDataManager();
                        initViewPagerReport(listSportTest);
                        im_reportSearch.setVisibility(View.GONE);
                        break;
                    case R.id.rb_military:
                        historyDataManager.setTestMode(HistoryDataManager.MILITARY_MODE);
                        historyDataManager.initHistoryDataManager();
                        initViewPagerReport(listWorkTest);
                        im_reportSearch.setVisibility(View.GONE);
                        break;
                    // MEC mode also cancels any search, and it is the only mode that shows the
                    // search icon.
                    case R.id.rb_mec:
                        historyDataManager.setTestMode(HistoryDataManager.MEC_MODE);
                        historyDataManager.cancelSearch();
                        historyDataManager.initHistoryDataManager();
                        initViewPagerReport(listAutomaticTest);
                        im_reportSearch.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // With both touch modes off, the menu cannot be dragged open or shut; showReportMenu opens
        // it, and the return icon or offSlidingMenu closes it.
        slidingMenuReport.setMode(SlidingMenu.RIGHT);
        slidingMenuReport.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenuReport.setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);

        slidingMenuReport.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        //设置滑动菜单的渐变度0.0~1
        slidingMenuReport.setFadeDegree(0.35f);

        //把侧滑菜单加在activity中
        slidingMenuReport.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);

        tv_userName = (TextView) viewEcgBase.findViewById(R.id.tv_user_name);
        tv_userSex = (TextView) viewEcgBase.findViewById(R.id.tv_user_sex);
        tv_userAge = (TextView) viewEcgBase.findViewById(R.id.tv_user_age);

        tv_sdBig = (TextView) viewScatterDiagram.findViewById(R.id.tv_sd_big);

        // Hidden by initMenuBeforeShow and shown by showReportMenu when a record has no HRV
        // results.
        tv_reportError = (TextView) viewEcgBase.findViewById(R.id.tv_report_error);
        // Shows the current page as index + 1 over ecgPageNumberMax.
        tv_ecgPage = (TextView) viewEcgBase.findViewById(R.id.tv_ecg_page);

        gv_sdMap = (GridView) viewScatterDiagram.findViewById(R.id.gv_scatter_diagram);
        // getSdList has to fill sdList before the adapter below is built over it.
        getSdList();
        sdAdapter = new SimpleAdapter(getContext(),sdList,R.layout.item_sd_map,
                new String[]{"im_sd"},new int[]{R.id.im_sd_map});
        gv_sdMap.setAdapter(sdAdapter);
        // The tapped position indexes both bigMap and scatterDiagramText; the two style branches
        // set the same image.
        gv_sdMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                gv_sdMap.setVisibility(View.GONE);
                switch (SettingManager.getInstance().getStyle()) {
                    case SettingManager.STYLE_NIGHT:
                        im_sdBigMap.setImageResource(bigMap[position]);
                        break;
                    case SettingManager.STYLE_YOUTH:
                        im_sdBigMap.setImageResource(bigMap[position]);
                        break;
                }
                im_sdBigMap.setVisibility(View.VISIBLE);
                tv_sdBig.setText(scatterDiagramText[position] + "\n(图片可点击还原)");
            }
        });

        // Tapping the enlarged image restores the thumbnail grid and its caption;
        // initMenuBeforeShow does the same reset for each new record.
        im_sdBigMap = (ImageView) viewScatterDiagram.findViewById(R.id.im_sd_map_big);
        im_sdBigMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                im_sdBigMap.setVisibility(View.GONE);
                gv_sdMap.setVisibility(View.VISIBLE);
                tv_sdBig.setText("(图片可点击放大)");
            }
        });

        hhrv_main = (HistoryHeartRateView) viewEcgBase.findViewById(R.id.hhrv_main);

        tv_test_date = (TextView) viewEcgBase.findViewById(R.id.tv_test_date);

        // Line view of the real-time heart rate, which every mode branch in showReportMenu fills.
        hrvLineView = (HRVLineView) viewEcgBase.findViewById(R.id.hl_main);

        gh_fd = (GridHRV) viewGridHrv.findViewById(R.id.gh_fd);
        gh_fd.setHeightCount(6);
        gh_fd.setName(getActivity().getResources().getStringArray(R.array.hrv_fd_name));
        gh_fd.setNormal(getActivity().getResources().getStringArray(R.array.hrv_fd_normal));
        gh_fd.setUnit(getActivity().getResources().getStringArray(R.array.hrv_fd_unit));

        gh_nl = (GridHRV) viewGridHrv.findViewById(R.id.gh_nl);
        gh_nl.setHeightCount(4);
        gh_nl.setName(getActivity().getResources().getStringArray(R.array.hrv_nl_name));
        gh_nl.setNormal(getActivity().getResources().getStringArray(R.array.hrv_nl_normal));
        gh_nl.setUnit(getActivity().getResources().getStringArray(R.array.hrv_nl_unit));

        gh_td = (GridHRV) viewGridHrv.findViewById(R.id.gh_td);
        gh_td.setHeightCount(7);
        gh_td.setName(getActivity().getResources().getStringArray(R.array.hrv_td_name));
        gh_td.setNormal(getActivity().getResources().getStringArray(R.array.hrv_td_normal));
        gh_td.setUnit(getActivity().getResources().getStringArray(R.array.hrv_td_unit));

        // Scatter diagram that receives the real-time heart rates in common and MEC modes.
        sdv_main = (ScatterDiagramView) viewScatterDiagram.findViewById(R.id.sdv_main);

        im_reportReturn = (ImageView) slidingMenuReport.findViewById(R.id.im_report_return);
        im_reportReturn.setOnClickListener(this);

        im_reportSearch = (ImageView) view.findViewById(R.id.im_search);
        im_reportSearch.setOnClickListener(this);
        im_reportSearch.setVisibility(View.GONE);

        lv_ecgReportCheck = (ListView) view.findViewById(R.id.lv_ecg_report_check);
        lv_ecgReportCheck.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next page of records when the last visible row is the
                // second-to-last item. Example: with 20 items, first visible 10 and 9 visible, 10
                // + 9 = 19 equals 20 - 1, so getPage runs.
                if (firstVisibleItem + visibleItemCount == totalItemCount - 1) {
                    historyDataManager.getPage();
                }
            }
        });

        lv_ecgReportCheck.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // file_size is parsed as the record duration for the page count, so a non-numeric
                // value throws here; initMenuBeforeShow runs before netRequest so the page counter
                // is reset before the raw bytes arrive.
                initMenuBeforeShow(dateList.get(position).get("user_id"), Integer.valueOf(dateList.get(position).get("file_size")));
                // MEC records have no user entry, so the phone number stands in for both the name
                // and the saved file's prefix.
                if (historyDataManager.getTestMode() == HistoryDataManager.MEC_MODE) {
                    tv_userName.setText(dateList.get(position).get("pe_phone"));
                    tv_userAge.setText("未知");
                    tv_userSex.setText("未知");
                    imageName = dateList.get(position).get("pe_phone")+ dateList.get(position).get("start_date");
                } else {
                    imageName = dateList.get(position).get("user_id")+ dateList.get(position).get("start_date");
                }
                tv_test_date.setText(dateList.get(position).get("start_date"));
                netRequest(dateList.get(position).get("source_file"),dateList.get(position).get("user_id"),dateList.get(position).get("start_date"));
            }
        });

        srv_one = (StressRulerView) viewStressTest.findViewById(R.id.srv_one);
        srv_two = (StressRulerView) viewStressTest.findViewById(R.id.srv_two);
        // srv_two uses mode 3 with a four-point scale 0, 50, 100, 150 and three labels, one per
        // interval; showReportMenu maps an LF/HF ratio of 1.5 to 50 on it.
        srv_two.setMode(3);
        srv_two.setArrayUnit(new int[]{0, 50, 100, 150});
        srv_two.setArrayDeep(new String[]{"较不平衡", "平衡", "较不平衡"});
        srv_three = (StressRulerView) viewStressTest.findViewById(R.id.srv_three);
        srv_four = (StressRulerView) viewStressTest.findViewById(R.id.srv_four);
        srv_five = (StressRulerView) viewStressTest.findViewById(R.id.srv_five);
        srv_six = (StressRulerView) viewStressTest.findViewById(R.id.srv_six);
        srv_seven = (StressRulerView) viewStressTest.findViewById(R.id.srv_seven);

        srv_one.setText(getResources().getString(R.string.stress_three_two));
        srv_one.setArrayDeep(new String[]{"差", "良", "优", "良", "差"});
        srv_two.setText(getResources().getString(R.string.stress_three_three));
        srv_three.setText(getResources().getString(R.string.stress_five_one));
        srv_three.setArrayDeep(new String[]{"优", "好", "正常", "差", "极差"});
        srv_four.setText(getResources().getString(R.string.stress_five_two));
        srv_five.setText(getResources().getString(R.string.stress_five_three));
        srv_six.setText(getResources().getString(R.string.stress_seven_one));
        // srv_six shows its point without interval labels.
        srv_six.setArrayDeep(new String[]{"", "", "", "", ""});
        srv_seven.setText(getResources().getString(R.string.stress_seven_two));
        srv_seven.setArrayDeep(new String[]{"优","好","正常","差","极差"});

        sv_one = (StabilityView) viewStressTest.findViewById(R.id.sv_one);

        gh_hr = (GridHRV) viewSportTest.findViewById(R.id.gh_hr);
        gh_hrr = (GridHRV) viewSportTest.findViewById(R.id.gh_hrr);
        gh_arrhythmia = (GridHRV) viewSportTest.findViewById(R.id.gh_arrhythmia);

        gh_hr.setHeightCount(4);
        gh_hr.setName(getResources().getStringArray(R.array.hr_info));
        gh_hr.setNormal(getResources().getStringArray(R.array.hr_range));
        gh_hr.setUnit(getResources().getStringArray(R.array.hr_unit));

        gh_hrr.setHeightCount(6);
        gh_hrr.setName(getResources().getStringArray(R.array.hrr_info));
        gh_hrr.setNormal(getResources().getStringArray(R.array.hrr_range));
        gh_hrr.setUnit(getResources().getStringArray(R.array.hrr_unit));

        gh_arrhythmia.setHeightCount(3);
        gh_arrhythmia.setName(getResources().getStringArray(R.array.arrhythmia_info));
        gh_arrhythmia.setNormal(getResources().getStringArray(R.array.arrhythmia_range));
        gh_arrhythmia.setUnit(getResources().getStringArray(R.array.arrhythmia_unit));

        spv_military = (StaminaPieView) viewWorkTest.findViewById(R.id.spv_military);
        srv_military = (StressRulerView) viewWorkTest.findViewById(R.id.srv_military);

        // Six scale points from 0 to 5000 in steps of 1000, with five labels, one per interval;
        // showReportMenu plots the rounded total energy on it.
        srv_military.setArrayUnit(new int[]{0,1000,2000,3000,4000,5000});
        srv_military.setText("单位：kJ");
        srv_military.setArrayDeep(new String[]{"轻度", "较轻", "中度", "较重", "重度"});

        tv_mild = (TextView) viewWorkTest.findViewById(R.id.tv_mild);
        tv_medium = (TextView) viewWorkTest.findViewById(R.id.tv_medium);
        tv_severe = (TextView) viewWorkTest.findViewById(R.id.tv_severe);
        tv_moreSevere = (TextView) viewWorkTest.findViewById(R.id.tv_more_severe);
        tv_mostSevere = (TextView) viewWorkTest.findViewById(R.id.tv_most_severe);

        tv_lastPage = (TextView) viewEcgBase.findViewById(R.id.tv_last_page);
        tv_lastPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bounded at page 0; the label and ruler show ecgPageNumber + 1, so pages read
                // from 1.
                if (ecgPageNumber > 0) {
                    ecgPageNumber--;
                    tv_ecgPage.setText(ecgPageNumber + 1 + "/" + ecgPageNumberMax);
                    nrv_sport.setValue(ecgPageNumber + 1);
                    setHistoryData(ecgPageNumber);
                }
            }
        });

        tv_nextPage = (TextView) viewEcgBase.findViewById(R.id.tv_next_page);
        tv_nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bounded at ecgPageNumberMax - 1. Example: with 10 pages, moving from index 8 to
                // 9 shows 10/10 and decodes samples 54000 to 59999.
                if (ecgPageNumber < ecgPageNumberMax - 1) {
                    ecgPageNumber ++;
                    tv_ecgPage.setText(ecgPageNumber + 1 + "/" + ecgPageNumberMax);
                    nrv_sport.setValue(ecgPageNumber + 1);
                    setHistoryData(ecgPageNumber);
                }

            }
        });

        tv_doctorReport = (TextView) viewDoctorReport.findViewById(R.id.tv_doctor_report);

        im_doctorSign = (ImageView) viewDoctorReport.findViewById(R.id.im_doctor_sign);

        // Starts with the six automatic pages, matching the common mode checked above.
        initViewPagerReport(listAutomaticTest);

        // initArrhythmia must fill listArrhythmia before the adapter below is built over it.
        initArrhythmia();

        lv_arrhythmia = (ListView) viewArrhythmia.findViewById(R.id.lv_arrhythmia);
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:
                adapterArrhythmia = new SimpleAdapter(getContext(), listArrhythmia,
                        R.layout.item_arrhythmia_night, new String[]{"arrhythmia_color", "arrhythmia_project", "arrhythmia_times","arrhythmia_background"},
                        new int[]{R.id.im_arrhythmia_color, R.id.tv_arrhythmia_project, R.id.tv_arrhythmia_times,R.id.im_arrhythmia_background});
                break;
            case SettingManager.STYLE_YOUTH:
                adapterArrhythmia = new SimpleAdapter(getContext(), listArrhythmia,
                        R.layout.item_arrhythmia, new String[]{"arrhythmia_color", "arrhythmia_project", "arrhythmia_times","arrhythmia_background"},
                        new int[]{R.id.im_arrhythmia_color, R.id.tv_arrhythmia_project, R.id.tv_arrhythmia_times,R.id.im_arrhythmia_background});
                break;
        }
        lv_arrhythmia.setAdapter(adapterArrhythmia);

    }

    /**
     * Builds sixteen rows with alternating backgrounds, even rows using the _check shape;
     * R.array.arrhythmia_class must hold at least sixteen names or the loop throws.
     */
    private void initArrhythmia() {
        listArrhythmia = new ArrayList<>();
        Map<String, Object> stringMap;
        String[] project = getResources().getStringArray(R.array.arrhythmia_class);
        for (int i = 0; i < 16; i++) {
            stringMap = new HashMap<>();
            if (i % 2 == 0) {
                stringMap.put("arrhythmia_background", R.drawable.arrhythmia_item_shape_check);
            } else {
                stringMap.put("arrhythmia_background", R.drawable.arrhythmia_item_shape);
            }
            stringMap.put("arrhythmia_color", arrhythmia[i]);
            stringMap.put("arrhythmia_project", project[i]);
            stringMap.put("arrhythmia_times", "0");
            listArrhythmia.add(stringMap);
        }
    }

    /**
     * Installs a fresh adapter over the given list; instantiateItem adds the list's own View to
     * the container, so no page is inflated here, and destroyItem removes it again. The indicator
     * sum is then set to the list size.
     */
    private void initViewPagerReport(final List<View> list) {
        vp_report.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list.get(position));
                return list.get(position);
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(list.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        rpc_view.setSum(list.size());
        Log.e(TAG, list.size() + "list.size");
    }

    /**
     * Closes the report menu if it is showing and returns true; returns false when there is no
     * menu or it is already closed, so the caller can tell whether anything was closed.
     */
    public boolean offSlidingMenu() {
        if (slidingMenuReport != null && slidingMenuReport.isMenuShowing()) {
            slidingMenuReport.showContent();
            return true;
        }
        return false;
    }

    /**
     * Both style branches store the same thumbnail, so the list is the same for either style; a
     * style outside the two leaves each map empty.
     */
    private void getSdList() {
        sdList = new ArrayList<>();
        Map<String,Object> map;
        for(int i = 0;i < smallMap.length;i++){
            map = new HashMap<>();
            switch (SettingManager.getInstance().getStyle()){
                case SettingManager.STYLE_NIGHT:
                    map.put("im_sd",smallMap[i]);
                    break;
                case SettingManager.STYLE_YOUTH:
                    map.put("im_sd",smallMap[i]);
                    break;
            }
            sdList.add(map);
        }
    }

    /**
     * Closes CacheManager when the fragment itself is destroyed, which comes after its view has
     * been torn down.
     */
    @Override
    public void onDestroy() {
        CacheManager.close();
        super.onDestroy();
    }

    /**
     * Unregisters the users listener so that GatherUsersManager no longer calls code that touches
     * this view's spinner.
     */
    @Override
    public void onDestroyView() {
        gatherUsersManager.removeOnInitListener(usersListener);
        super.onDestroyView();
    }

    /**
     * The three ids handled here belong to the only views registered with this listener in
     * initView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.im_search:
                showSearch();
                break;
            case R.id.im_report_return:
                slidingMenuReport.showContent();
                break;
            case R.id.im_report_share:
                showShare();
        }
    }

    /**
     * The content view is set after show on every call, using the same searchView, so the dialog
     * keeps the last typed text and chosen mode.
     */
    private void showSearch() {
        dialog.show();
        dialog.setContentView(searchView);
    }

    /**
     * Shares a capture of the first five automatic pages at the pager's current size, taken at
     * share time; the extra save button writes the bitmap field that showReportMenu captured
     * earlier.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();

        oks.disableSSOWhenAuthorize();

        oks.setTitle(getString(R.string.share));
        oks.setText("我的健康历程");
        oks.setImageData(captureView(listAutomaticTest,vp_report.getWidth(),vp_report.getHeight()));

        Bitmap enableLogo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.save_bitmap);
        String label = "保存到本地";
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                saveBitmap();
                Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
            }
        };
        oks.setCustomerLogo(enableLogo, label, listener);

        oks.show(getContext());
    }

    /**
     * Prepares the report for a new record. It fills the header from the user whose user_id
     * matches, where a later match overwrites an earlier one, then applies an MEC override. It
     * also resets the page counter and the pager, scatter-diagram and indicator state.
     */
    private void initMenuBeforeShow(String userId, int duration) {
        //设置用户信息
        for (Map<String, String> userMap : (List<Map<String, String>>) (List) gatherUsersManager.getList()) {
            // userMap.get("user_id") is dereferenced here, so every user map needs that key.
            if (userMap.get("user_id").equals(userId)) {
                tv_userName.setText(userMap.get("user_name"));
                tv_userSex.setText(userMap.get("user_sex"));
                tv_userAge.setText(userMap.get("user_age"));
            }
        }
        // In MEC mode the header uses DataManager's user id, not the clicked record's;
        // substring(18) throws if that id is shorter than 18 characters.
        if (dataManager.isMec()) {
            tv_userName.setText(dataManager.getUserId().substring(18));
            tv_userSex.setText("未知");
            tv_userAge.setText("未知");
        }

        //设置page,供用户浏览数据
        ecgPageNumberMax = duration / 6 + (duration % 6 == 0 ? 0 : 1);
        // ecgPageNumberMax above is duration / 6 rounded up: 20 gives 3 + 1 = 4 pages, 18 gives 3,
        // and 0 gives 0, so the label then reads 1/0.
        ecgPageNumber = 0;
        tv_ecgPage.setText(ecgPageNumber + 1 + "/" + ecgPageNumberMax);

        // Clears the error note and re-enables the swiping that showReportMenu may have turned off
        // for the previous record.
        tv_reportError.setVisibility(View.GONE);

        vp_report.setCurrentItem(0);
        vp_report.setCanScroll(true);

        nrv_sport.setValue(ecgPageNumber + 1);

        im_sdBigMap.setVisibility(View.GONE);
        gv_sdMap.setVisibility(View.VISIBLE);
        tv_sdBig.setText("(图片可点击放大)");

        // The indicator is set to six pages for every mode; showReportMenu drops it to 1 for a
        // record without HRV data.
        rpc_view.setSum(6);
    }

    /**
     * Starts three independent requests for one record: the raw ECG bytes, the analysis JSON and
     * the doctor's advice. The raw bytes feed historyByte and the strip, the JSON drives
     * showReportMenu, and the advice fills the doctor page, each callback touching only its own
     * part of the report.
     */
    private void netRequest(final String fileName, final String userId, final String testDate) {
        // The channel mode is known from the name, before either download returns.
        isSingle = fileName.charAt(1) == '1' ? 2 : 1;
        // Raw data is requested under orgdata/ with the plain file name; the JSON below is
        // requested under ecgdata/ with .json appended.
        MyOkHttpTask ecgRequestTask = new MyOkHttpTask(getContext());
        ecgRequestTask.execute("orgdata/", fileName);
        ecgRequestTask.setOkHttpTaskCallBack(new MyOkHttpTask.OkHttpTaskCallBack() {
            @Override
            public void onPostTask(HeartRateInfo posts) {
            }

            @Override
            public void onBytes(byte[] bytes) {
                // A '1' at index 1 of the name marks data that getSingle halves; either way the
                // strip restarts at page 0, which matches the counter reset in initMenuBeforeShow.
                if (fileName.charAt(1) == '1') {
                    historyByte = getSingle(bytes);
                } else {
                    historyByte = bytes;
                }
                setHistoryData(0);
            }

            @Override
            public void onMsg(String string) {
                Log.e("cacae_finish", string);
            }
        });

        MyOkHttpTask postsRequestTask = new MyOkHttpTask(getContext());
        postsRequestTask.execute("ecgdata/", fileName + ".json");
        postsRequestTask.setOkHttpTaskCallBack(new MyOkHttpTask.OkHttpTaskCallBack() {
            @Override
            public void onPostTask(HeartRateInfo heartRateInfo) {
                // Any exception while filling the pages, such as a non-numeric heart rate or a
                // missing field, is caught here and reported with a toast; showMenu is then never
                // reached.
                try {
                    showReportMenu(historyDataManager.getTestMode(), heartRateInfo);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mainActivity,"数据质量差或丢失，无法获取报告",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBytes(byte[] bytes) {

            }

            @Override
            public void onMsg(String string) {
                Log.e("cacae_finish", string);
            }
        });


        MySocketTask mySocketTask = new MySocketTask();
        // Arguments are passed as given: "1", the doctorAdvice command and get, then the session
        // id, user id and test date, each followed by "=".
        mySocketTask.execute("1", "doctorAdvice", "get",
                SettingManager.getInstance().getSessionId(), "=", userId, "=", testDate, "=");
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Result code "100" is the only one treated as success; a data bean named advice
                // sets the text, and one named doctorsign starts an image download whose bitmap
                // replaces the signature image.
                if (result.getResult_code().equals("100")) {
                    for (List<ServerResultInfo.DataBean> dataBeans : result.getData()) {
                        for (ServerResultInfo.DataBean dataBean : dataBeans) {
                            if (dataBean.getField_name().equals("advice")) {
                                tv_doctorReport.setText(dataBean.getField_value());
                            } else if (dataBean.getField_name().equals("doctorsign")) {
                                MyOkHttpImageTask sigTask = new MyOkHttpImageTask();
                                sigTask.execute(dataBean.getField_value());
                                sigTask.setOnImageResultListener(new MyOkHttpImageTask.OnImageResultListener() {
                                    @Override
                                    public void onImage(Bitmap bitmap) {
                                        im_doctorSign.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Any other result code blanks the advice and shows the default signature
                    // drawable.
                    tv_doctorReport.setText("");
                    im_doctorSign.setImageResource(R.drawable.doctor_sign);
                }
            }
        });
    }

    /**
     * Keeps only bytes from even-numbered 3-byte groups (bytes 0-2, skip 3-5, keep 6-8, ...). Each
     * kept byte goes to index (i/6)*3 + i%3, so bytes 0..2 land at 0..2 and bytes 6..8 at 3..5. Writes
     * that would fall past the half-length buffer are dropped.
     */
    private byte[] getSingle(byte[] originByte) {
        // Example: a 9-byte input gives a 4-byte buffer; bytes 0 to 2 go to 0 to 2, bytes 3 to 5
        // are skipped, byte 6 lands at 3, and bytes 7 and 8 would map to 4 and 5, so they are
        // dropped.
        byte[] byteSingle = new byte[originByte.length / 2];
        Log.e(TAG, "bytes.length" + originByte.length);
        for (int i = 0; i < originByte.length; i++) {
            if ((i / 3) % 2 == 0) {
                if ((i / 6) * 3 + i % 3 < byteSingle.length) {
                    byteSingle[(i / 6) * 3 + i % 3] = originByte[i];
                }
            }
        }
        return byteSingle;
    }

    /**
     * Decodes one page of the strip, samples number * 6000 to number * 6000 + 5999 at three
     * big-endian bytes each, then hands the 6000 values to the heart-rate view.
     */
    private void setHistoryData(int number) {
        historyData = new int[6000];

        // If the page starts past the end of historyByte, the loop is skipped and the view
        // receives 6000 zeros.
        if (number * 6000 * 3 <= historyByte.length) {
            for (int i = 0; i < 6000; i++) {
                // A sample is decoded only while its first byte index is below length - 3, and the
                // rest get 0x800000. Example: with 18 bytes, samples 0 to 4 are decoded, and
                // sample 5, at index 15, gets the filler.
                if (number * 6000 * 3 + i * 3 < historyByte.length - 3) {
                    // Bytes are masked to 0 to 255 and joined high byte first, so 0x01, 0x02, 0x03
                    // gives 0x010203 = 66051; results range from 0 to 0xFFFFFF.
                    historyData[i] = ((historyByte[(number * 6000 + i) * 3] & 0x000000ff) << 16) | ((historyByte[(number * 6000 + i) * 3 + 1] & 0x000000ff) << 8) | (historyByte[(number * 6000 + i) * 3 + 2] & 0x000000ff);
                } else {
                    historyData[i] = 0x800000;
                }
            }
        }
        hhrv_main.setHeartRatePoint(historyData);
    }

    /**
     * Shows the report for the gather just finished, using DataManager's current values. It adds
     * the record to the history list, resets the report, picks the mode and page list, and checks
     * the matching radio button. Unless wear mode is on, it then fetches the data.
     */
    public void publicShowReport(String status) {
        historyDataManager.updateHistoryList(dataManager.getUserId(),dataManager.getDeviceId(),
                dataManager.getGatherDate(),"0",
                dataManager.getGatherDate(),status,dataManager.getPhoneNumber(),dataManager.getMecNumber());

        tv_test_date.setText(dataManager.getGatherDate());
        // dataManager.getPageNumber() serves as the duration from which the page count is derived.
        initMenuBeforeShow(dataManager.getUserId(), dataManager.getPageNumber());
        // MEC takes precedence over the test mode; otherwise a test mode of 360 selects sport and
        // any other value selects common.
        if(dataManager.isMec()){
            historyDataManager.setTestMode(HistoryDataManager.MEC_MODE);
            initViewPagerReport(listAutomaticTest);
            // RadioGroup.check does nothing when that button is already checked; when it does
            // change the checked button, the mode listener also runs, setting the mode again,
            // reloading the history list and re-installing the same page list.
            rg_testMode.check(R.id.rb_mec);
        }else {
            if(dataManager.getTestMode() != 360){
                historyDataManager.setTestMode(HistoryDataManager.COMMON_MODE);
                initViewPagerReport(listAutomaticTest);
                rg_testMode.check(R.id.rb_common);
            }else {
                historyDataManager.setTestMode(HistoryDataManager.SPORT_MODE);
                initViewPagerReport(listSportTest);
                rg_testMode.check(R.id.rb_sport);
            }
        }
        if(!SettingManager.getInstance().getWearMode()){
            // The name starts with "0" followed by the channel mode, so netRequest's
            // character-at-1 test reads the channel mode's first character: a channel mode of 1
            // gives "01_", isSingle 2 and a halved buffer.
            netRequest("0" + dataManager.getChannelMode() + "_" + dataManager.getUserId()+"_"+ dataManager.getDeviceId()
                    +"0000000_"+ dataManager.getGatherDate()+".dat",dataManager.getUserId(),dataManager.getGatherDate());
        }
    }

    /**
     * Searches the records loaded into dateList; without a match the id waits for the next load.
     * Every matching test_id starts its own set of requests.
     */
    public void publicShowReportDoctor(String testId) {
        // Stored first so that onInit can retry if the record is not in dateList yet; it is
        // cleared on a match.
        pushTestId = testId;
        for (Map<String,String> map:dateList){
            if(testId.equals(map.get("test_id"))){
                pushTestId = null;
                initMenuBeforeShow(map.get("user_id"), Integer.valueOf(map.get("file_size")));
                // imageName uses user_id here in every mode, unlike the list click, which uses
                // pe_phone in MEC mode.
                imageName = map.get("user_id")+ map.get("start_date");
                tv_test_date.setText(map.get("start_date"));
                netRequest(map.get("source_file"),map.get("user_id"),map.get("start_date"));
            }
        }
    }

    /**
     * Fills the report pages for the given mode from the analysis JSON, using historyByte's length
     * for the sport windows, then captures the pages into bitmap and opens the menu. Common and
     * MEC fill the HRV grids, stress rulers, heart-rate line and scatter diagram; sport computes
     * heart-rate recovery values; military buckets energy entries.
     */
    private void showReportMenu(int mode, HeartRateInfo heartRateInfo) throws Exception {
        int max = 0, min = 0;

        // Both arrays follow the real-time heart-rate list: hrrtNum holds the rates and subNum the
        // sample index of each.
        int[] hrrtNum = new int[heartRateInfo.getHeart_rate_real_time().size()];
        int[] subNum = new int[heartRateInfo.getHeart_rate_real_time().size()];

        //hrr
        int maxSub = historyByte.length / 3;
        // maxSub above, the sample count in historyByte when this runs, anchors five 1000-sample
        // windows ending 24000, 18000, 12000, 6000 and 0 samples before it; window k's bounds feed
        // regionSum(k+1) and regionNumber(k+1). Example: 90000 bytes give maxSub 30000 and a first
        // window from 5000 to 6000, both ends excluded.
        int standard = 0;
        int regionBegin1 = maxSub - 25000;
        int regionEnd1 = maxSub - 24000;
        int regionSum2 = 0;
        int regionNumber2 = 0;
        int regionBegin2 = maxSub - 19000;
        int regionEnd2 = maxSub - 18000;
        int regionSum3 = 0;
        int regionNumber3 = 0;
        int regionBegin3 = maxSub - 13000;
        int regionEnd3 = maxSub - 12000;
        int regionSum4 = 0;
        int regionNumber4 = 0;
        int regionBegin4 = maxSub - 7000;
        int regionEnd4 = maxSub - 6000;
        int regionSum5 = 0;
        int regionNumber5 = 0;
        int regionBegin5 = maxSub - 1000;
        int regionEnd5 = maxSub;
        int regionSum6 = 0;
        int regionNumber6 = 0;

        //map
        int[] mapNumber = new int[100];
        // mapNumber above counts heart rates 101 to 199 in bin rate - 100; mapNumberMax becomes
        // the highest non-empty bin and mapNumberMin the bin where the peak summing stops.
        int mapNumberMax = 0;
        int mapNumberMin = 0;

        //map hrv
        int mapSum = 0;
        // Running rate total and sample count over the highest bins, later reduced to a 30-sample
        // peak average.
        int mapSumNumber = 0;

        // The non-short-circuit | evaluates both comparisons but gives the same result as ||.
        if (mode == HistoryDataManager.MEC_MODE | mode == HistoryDataManager.COMMON_MODE) {
            //fd
            gh_fd.setValue(heartRateInfo.getArrayHRV_FD());
            // The NL and TD grids, like FD above, take the JSON arrays as given, with row counts
            // set in initView.
            gh_nl.setValue(heartRateInfo.getArrayHRV_NL());
            gh_td.setValue(heartRateInfo.getArrayHRV_TD());
            srv_six.setPoint(heartRateInfo.getAvgHeartRateInfo());

            if(heartRateInfo.getHRV_NL_params() != null && heartRateInfo.getHRV_TD_params() != null
                    && heartRateInfo.getHRV_FD_params() != null){
                // These views are set only when all three parameter objects are present; otherwise
                // they keep what the previous record set. Scalings: SDNN 140 gives x 0.5; LF/HF
                // 1.75 gives y 0.5 and srv_two 100; RMSSD 39 gives srv_one 100; pNN50 16.5 gives
                // srv_seven 100; NN50 is multiplied by ten.
                sv_one.setX((float) (heartRateInfo.getHRV_TD_params().getSDNN() / 280.0));
                sv_one.setY((float) (heartRateInfo.getHRV_FD_params().getLFHF_ratio() / 3.5));
                srv_one.setPoint((int) ((heartRateInfo.getHRV_TD_params().getRMSSD() - 24) / 30.0 * 100 + 50));
                srv_two.setPoint((int) ((heartRateInfo.getHRV_FD_params().getLFHF_ratio() - 1.5) * 2 * 100 + 50));
                srv_three.setPoint((int) (heartRateInfo.getHRV_TD_params().getNN50() * 10.0));
                srv_seven.setPoint((int) ((heartRateInfo.getHRV_TD_params().getPNN50() - 4) / 25.0 * 100 + 50));
            }
            // min ends as the smallest non-zero rate, or 0 only if all rates are zero, and max as
            // the largest. Example: 0, 80, 72, 0, 90 gives min 72 and max 90, because the leading
            // 0 is replaced by 80 while min is still 0.
            for(int i = 0;i < hrrtNum.length;i++){
                hrrtNum[i] = Integer.valueOf(heartRateInfo.getHeart_rate_real_time().get(i).getHeart_rate());
                subNum[i] = heartRateInfo.getHeart_rate_real_time().get(i).getSample_index();
                if(min == 0){
                    min = hrrtNum[i];
                }else if(hrrtNum[i] != 0&hrrtNum[i] < min){
                    min = hrrtNum[i];
                }
                if(hrrtNum[i] > max){
                    max = hrrtNum[i];
                }
            }
            // The line chart's range is padded by 10 on each side of the observed rates.
            hrvLineView.setMin(min - 10);
            hrvLineView.setMax(max + 10);
            // isSingle is set from the file name when the downloads start: 1 for a full buffer
            // and 2 for getSingle's halved one.
            hrvLineView.setDataLength(heartRateInfo.getEcg_duration() * 100 / isSingle);
            hrvLineView.setSubs(subNum);
            hrvLineView.setList(hrrtNum);

            sdv_main.setRrhts(hrrtNum);

            // A "—" in the first FD value marks a record without HRV results: the error note
            // appears, the indicator drops to one page and swiping is turned off, leaving only the
            // ECG page in reach.
            if (heartRateInfo.getArrayHRV_FD()[0].equals("—")) {
                tv_reportError.setVisibility(View.VISIBLE);
                rpc_view.setSum(1);
                vp_report.setCanScroll(false);
            }

        } else if (mode == HistoryDataManager.SPORT_MODE) {
            // Sport mode resets the ruler to 1 before computing its values.
            nrv_sport.setValue(1);

            for (int i = 0; i < hrrtNum.length; i++) {
                hrrtNum[i] = Integer.valueOf(heartRateInfo.getHeart_rate_real_time().get(i).getHeart_rate());
                subNum[i] = heartRateInfo.getHeart_rate_real_time().get(i).getSample_index();
                if(min == 0){
                    min = hrrtNum[i];
                }else if(hrrtNum[i] != 0&hrrtNum[i] < min){
                    min = hrrtNum[i];
                }
                if(hrrtNum[i] > max){
                    max = hrrtNum[i];
                }

                //map
                if (hrrtNum[i] > 100 & hrrtNum[i] < 200) {
                    // Only rates strictly between 100 and 200 are counted, so bin 0 never fills
                    // and a rate of 200 is ignored.
                    mapNumber[hrrtNum[i] - 100]++;
                }

                //hrr
                if (subNum[i] > regionBegin1 & subNum[i] < regionEnd1) {
                    // Samples whose index lies strictly inside a window add their rate to that
                    // window's sum and count.
                    regionSum2 = regionSum2 + hrrtNum[i];
                    regionNumber2++;
                }

                if (subNum[i] > regionBegin2 & subNum[i] < regionEnd2) {
                    regionSum3 = regionSum3 + hrrtNum[i];
                    regionNumber3++;
                }

                if (subNum[i] > regionBegin3 & subNum[i] < regionEnd3) {
                    regionSum4 = regionSum4 + hrrtNum[i];
                    regionNumber4++;
                }

                if (subNum[i] > regionBegin4 & subNum[i] < regionEnd4) {
                    regionSum5 = regionSum5 + hrrtNum[i];
                    regionNumber5++;
                }

                if (subNum[i] > regionBegin5 & subNum[i] < regionEnd5) {
                    regionSum6 = regionSum6 + hrrtNum[i];
                    regionNumber6++;
                }
            }

            //map hrv
            if(standard == 0){
                standard++;
            }

            // Empty windows get a count of 1 so the divisions below cannot throw; their sum is
            // still 0, so their average reads 0.
            if(regionNumber2 == 0){
                regionNumber2++;
            }
            if(regionNumber3 == 0){
                regionNumber3++;
            }
            if(regionNumber4 == 0){
                regionNumber4++;
            }
            if(regionNumber5 == 0){
                regionNumber5++;
            }
            if(regionNumber6 == 0){
                regionNumber6++;
            }

            // sums the highest heart rates until at least 32 samples are counted
            for (int i = 99; i > -1; i--) {
                // Example: 20 samples at 150 (bin 50) and 15 at 149 (bin 49) with nothing higher.
                // Bin 50 sets mapNumberMax and adds 3000 over 20 samples, and bin 49 adds 2235 to
                // reach 35. At bin 48 the count is at least 32, so mapNumberMin becomes 48 and
                // mapSum is 5235. With fewer than 32 samples in all, the loop ends without
                // stopping and mapNumberMin stays 0.
                if (mapNumberMax == 0 & mapNumber[i] != 0) {
                    mapNumberMax = i;
                }
                if (mapSumNumber >= 32) {
                    mapNumberMin = i;
                    break;
                }
                mapSum = mapSum + (i+100) * mapNumber[i];
                mapSumNumber = mapSumNumber + mapNumber[i];
            }
            // Takes out the overshoot above 31 samples, priced at the rate of the last bin added
            // (the one above the stopping bin), and then the single highest rate. With the numbers
            // above: 5235 - 4 * 149 - 150 = 4489, and 4489 / 30 = 149 after integer division.
            mapSum = mapSum - (mapSumNumber - 31) * (mapNumberMin + 101) - (mapNumberMax + 100);


            // After the overshoot and the top rate are taken out, the sum stands for 31 - 1 = 30
            // samples, hence the fixed divisor.
            mapSumNumber = 30;

            // Heart-rate grid values: the maximum, the minimum and the JSON's average rate.
            gh_hr.setValue(new String[]{max+"", min+"", heartRateInfo.getAvgHeartRateInfo() + ""});
            // Each recovery value is the 30-sample peak average minus one window's average, both
            // by integer division. Example: a peak of 149 and a window of 5 samples summing 600
            // give 149 - 120 = 29.
            gh_hrr.setValue(new String[]{mapSum / mapSumNumber - regionSum2 / regionNumber2 + "",
                    mapSum / mapSumNumber - regionSum3 / regionNumber3 + "",
                    mapSum / mapSumNumber - regionSum4 / regionNumber4 + "",
                    mapSum / mapSumNumber - regionSum5 / regionNumber5 + "",
                    mapSum / mapSumNumber - regionSum6 / regionNumber6 + ""});
            // Arrhythmia counts are shown as two zeros.
            gh_arrhythmia.setValue(new String[]{"0","0"});

            hrvLineView.setMin(min - 10);
            hrvLineView.setMax(max + 10);
            hrvLineView.setDataLength(heartRateInfo.getEcg_duration() * 100 / isSingle);
            hrvLineView.setSubs(subNum);
            hrvLineView.setList(hrrtNum);

        }else if(mode == HistoryDataManager.MILITARY_MODE){
            // Same rate, index and min/max pass as in the other modes.
            for(int i = 0;i < hrrtNum.length;i++){
                hrrtNum[i] = Integer.valueOf(heartRateInfo.getHeart_rate_real_time().get(i).getHeart_rate());
                subNum[i] = heartRateInfo.getHeart_rate_real_time().get(i).getSample_index();
                if(min == 0){
                    min = hrrtNum[i];
                }else if(hrrtNum[i] != 0&hrrtNum[i] < min){
                    min = hrrtNum[i];
                }
                if(hrrtNum[i] > max){
                    max = hrrtNum[i];
                }
            }
            float totalEnergy = 0;
            int mild = 0;
            int medium = 0;
            int severe = 0;
            int moreSevere = 0;
            int mostSevere = 0;
            int energyCount = 0;

            // Each energy entry adds to the total and falls into one band by strict thresholds:
            // above 26.4, above 20.4, above 14.4, above 8.4, or else mild. Example: 15.0 counts as
            // severe, and exactly 8.4 counts as mild.
            if (heartRateInfo.getEnergy_meta() != null) {
                for (HeartRateInfo.EnergyMetaBean energyMetaBean : heartRateInfo.getEnergy_meta()) {
                    totalEnergy += energyMetaBean.getEnergy();
                    if (energyMetaBean.getEnergy() > 26.4) {
                        mostSevere += 1;
                    } else if (energyMetaBean.getEnergy() > 20.4) {
                        moreSevere += 1;
                    } else if (energyMetaBean.getEnergy() > 14.4) {
                        severe += 1;
                    } else if (energyMetaBean.getEnergy() > 8.4) {
                        medium += 1;
                    } else {
                        mild += 1;
                    }
                    energyCount++;
                }
            }

            // With no entries or a null list, each band counts once out of five, so all five show
            // 20% and the pie splits into equal fifths, while the total stays 0.
            if (energyCount == 0) {
                mild = 1;
                medium = 1;
                severe = 1;
                moreSevere = 1;
                mostSevere = 1;
                energyCount = 5;
            }

            hrvLineView.setMin(min - 10);
            hrvLineView.setMax(max + 10);
            hrvLineView.setDataLength(heartRateInfo.getEcg_duration() * 100 / isSingle);
            hrvLineView.setSubs(subNum);
            hrvLineView.setList(hrrtNum);

            // Each share is rounded on its own, so the five need not add up to 100. Example: 3
            // mild entries out of 8 give 37.5, shown as 38%.
            tv_mostSevere.setText("极重占比：" + Math.round(mostSevere * 100.0f / energyCount) + "%");
            tv_moreSevere.setText("较重占比：" + Math.round(moreSevere * 100.0f / energyCount) + "%");
            tv_severe.setText("重度占比：" + Math.round(severe * 100.0f / energyCount) + "%");
            tv_medium.setText("中度占比：" + Math.round(medium * 100.0f / energyCount) + "%");
            tv_mild.setText("轻度占比：" + Math.round(mild * 100.0f / energyCount) + "%");

            // The four angles are cumulative band boundaries out of 360 degrees. Example: mild 2,
            // medium 1, severe 1 and none heavier, out of 4, give 180, 270, 360 and 360.
            spv_military.setAngle(Math.round(mild * 360f / energyCount),
                    Math.round((mild + medium) * 360f / energyCount),
                    Math.round((mild + medium + severe) * 360f / energyCount),
                    Math.round((mild + medium + severe + moreSevere) * 360f / energyCount));
            // The total energy is rounded and plotted on the 0 to 5000 kJ ruler.
            srv_military.setPoint(Math.round(totalEnergy));
        }

        // The capture is stored for saveBitmap before the menu opens, and it is taken from the
        // six-page list whatever the mode.
        bitmap = captureView(listAutomaticTest,vp_report.getWidth(),vp_report.getHeight());
        // The only place in this class that opens the report menu.
        slidingMenuReport.showMenu();
    }

    /**
     * 创建位图
     *
     * @param views 布局内容
     * @param w     宽
     * @param h     高
     */
    public Bitmap captureView(List<View> views, int w, int h) {
        //以该view的宽高创建一个bitmap
        Bitmap bm = Bitmap.createBitmap(w, h * 5, Bitmap.Config.RGB_565);
        //new一个Canvas，在bitmap上画
        Canvas canvas = new Canvas(bm);
        // Draws the first five views, each into its own w by h bitmap, which is copied into the
        // tall one at row i * h and then recycled; the list needs at least five views. Example: a
        // 720 by 1000 pager gives a 720 by 5000 RGB_565 image of 7,200,000 bytes.
        // Bitmap.createBitmap throws IllegalArgumentException if w or h is 0, as they are before
        // the pager is laid out.
        Bitmap[] bitmaps = new Bitmap[5];
        for(int i = 0;i < 5;i++){
            bitmaps[i] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas cv = new Canvas(bitmaps[i]);
            views.get(i).draw(cv);
            canvas.drawBitmap(bitmaps[i], 0, i * h, null);
            bitmaps[i].recycle();
        }
        canvas.save();
        canvas.restore();
        return bm;
    }

    /**
     * 保存图片
     */
    public void saveBitmap() {
        // The file name is FormatCast.getFullDate() followed by imageName and .jpg, and the image
        // is the one captured by the latest showReportMenu.
        FileUtil fileUtil = new FileUtil();
        fileUtil.saveImage(FormatCast.getFullDate()+imageName+".jpg", bitmap);
    }
}
