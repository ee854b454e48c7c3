/*
 * Provides one app-wide set of modal dialogs that share a single Dialog window, swapping its
 * content view for doctor binding, yes/no confirmation, test start, current state, MEC entry,
 * distance, count-down and device type choice. initDialog inflates every view once and must run
 * before any show method. The confirm, state, start-test, distance and MEC show methods record
 * confirmMode. A Yes click dismisses the window and dispatches on confirmMode to DoctorsManager or
 * OnConfirmListener, while No reports onConfirm(false). Picking a device type writes form and
 * protocol version into DeviceClassify, switches to the count-down view and notifies
 * OnDeviceClassifyListener.
 */
package com.zaltavik.software.ecgcivilianversion.base;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.brsbtlibrary.entry.DeviceClassify;
import com.zaltavik.software.brsbtlibrary.myapi.RegexOpinion;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.DoctorsManager;
import com.zaltavik.software.ecgcivilianversion.util.NowStateManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.NumberRulerView;

import java.util.List;
import java.util.Map;

/**
 * @description 一个应用级单例
 */
public class ControlDialog
    implements View.OnClickListener
{
    private Context context;

    /**
     * Lazily created single instance returned by getInstance; its views stay null until initDialog
     * runs.
     */
    private static ControlDialog controlDialog;
    private static  final String TAG=ControlDialog.class.getSimpleName();

    /**
     * One window shared by every view below; each show method swaps its content view, so only one
     * of these dialogs is visible at a time.
     */
    private Dialog dialog;
    private View viewDoctorList;
    private View viewConfirm;
    private View viewUser;
    private View viewState;
    private View viewIsStartTest;
    private View viewConnect;
    private View viewBreakRegather;
    private View viewIsGetReport;
    private View viewMecInfo;
    private View viewSportDistance;
    private View viewCountDown;
    private View viewDeviceClassify;

    private GridView gv_state;
    private EditText et_phone;
    private EditText et_mec;
    private ListView lv_doctor;
    private SimpleAdapter adapterDoctor;
    private TextView tv_countDown;
    private DoctorsManager doctorsManager;


    //电压不足动态文本
    private final String[] POWER_LOW={"电量已不足连续采集48小时，是否继续？",
            "电量已不足连续采集24小时，是否继续？",
            "电量已不足连续采集12小时，是否继续？",
            "电量已不足连续采集10小时，是否继续？",
            "电量已不足连续采集8小时，是否继续？",
    };
    //按钮确认动态文本
    private final  String[] CONFIRM_TEXT={"",
            "",
            "快速连接仅适用于初期连接设备且无其他相关设备干扰的场景下使用",
            "未检测到连接设备\n是否连接？",
            "设备已连接\n是否绑定用户并开始采集？",
            "设备已开始采集\n是否获取心电图？",
            "数据上传完毕\n是否获取心电报告？",
            "设备断开\n是否重新连接？",
            "确定解除绑定？", "为保证功能的正常使用\n请打开GPS！",
            "设备未添加\n是否添加？",
            "传输中断\n是否重新开始？",

    };

    private TextView tv_confirmText;
    private ImageView im_confirm;
    private TextView tv_testTime;
    private SettingManager settingManager;
    private NumberRulerView nrv_distance;
    private DeviceClassify deviceClassify;

    /**
     * Index into doctorsManager.getDoctors() picked in the doctor list; read by the Yes handler
     * when confirmMode is CONFIRM_DOCTOR.
     */
    private int bondDoctorPosition;

    //对话框类型
    public static final int CONFIRM_DOCTOR = 0;
    /**
     * Modes 0–11 double as indexes into CONFIRM_TEXT, whose entries 0 and 1 are empty because the
     * doctor and low-power modes supply their own text; modes 12–15 have no text entry and are
     * only stored in confirmMode by their dedicated show methods.
     */
    public static final int CONFIRM_POWER_LOW = 1;
    public static final  int CONFIRM_QUICK_CONNECT_STATEMENT=2;
    public static final int CONFIRM_USER_NO_BOND = 4;
    public static final int CONFIRM_DISCONNECT = 3;
    public static final int CONFIRM_CHECK_ECG = 5;
    public static final int CONFIRM_BUILD_REPORT = 6;
    public static final int CONFIRM_RECONNECT = 7;
    public static final int CONFIRM_DELETE_DEVICE = 8;
    public static final int CONFIRM_GPS_OPEN = 9;
    public static final  int CONFIRM_DEVICE_BOND=10;
    public static final  int CONFIRM_TRANSMITTING_BREAK=11;
    public static final int CONFIRM_IS_START_TEST=12;
    public static final int CONFIRM_GET_NOW_STATE=13;
    public static final int CONFIRM_MEC_INFO=14;
    public static final int CONFIRM_SPORT_DISTANCE=15;

    /**
     * Mode of the window now shown; onClick switches on it for Yes, so each show method that
     * expects a Yes sets it.
     */
    private int confirmMode;

    private OnConfirmListener onConfirmListener;
    private OnDeviceClassifyListener onDeviceClassifyListener;

    /**
     * Creates the instance on first call under the class lock; the second null check stops two
     * threads that both saw null from creating two instances.
     */
    public static ControlDialog getInstance(){

        if(controlDialog==null){
            synchronized (ControlDialog.class){
                if(controlDialog==null){
                    controlDialog=new ControlDialog();
                }
            }
        }
        return controlDialog;
    }

    private ControlDialog(){


    }

    /**
     * Stores the context used for adapters and toasts and inflates and wires every view once; a
     * later call rebuilds all views against the new context.
     */
    public void initDialog(Context context){
        this.context=context;
        dialog=new Dialog(context);
        deviceClassify=DeviceClassify.getInstance();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingManager=SettingManager.getInstance();
        doctorsManager=DoctorsManager.getInstance();
        doctorsManager.initDoctors();
        doctorsManager.setOnDoctorsInitListener(new DoctorsManager.OnDoctorsInitListener() {
            @Override
            public void onInit() {
                // adapterDoctor wraps the same getDoctors() list, so this refresh makes the list
                // view show the reloaded doctors.
                adapterDoctor.notifyDataSetChanged();

            }

            @Override
            public void onError() {

            }

            @Override
            public void onBind(boolean isSuccess) {
                // A successful bind reloads the doctors before its toast; a failed one only shows
                // a toast.
                if(isSuccess){
                    doctorsManager.initDoctors();
                    Toast.makeText(context,"绑定医师成功！",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context,"绑定医师失败！",Toast.LENGTH_SHORT).show();
                }
            }
        });
        LayoutInflater layoutInflater=LayoutInflater.from(context);
        // 0: 夜间风格, 1: 青春风格
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:
                viewDoctorList =layoutInflater.inflate(R.layout.dialog_doctor_list_night,null);
                viewConfirm=layoutInflater.inflate(R.layout.dialog_confirm_night,null);
                // Row maps supply doctor_name and this_doctor, bound in that order to the name and
                // marker text views.
                adapterDoctor=new SimpleAdapter(context,doctorsManager.getDoctors(),R.layout.item_doctor_night,new String[]{"doctor_name","this_doctor"},new int[] {R.id.tv_doctor_name,R.id.tv_doctor_this});

                break;
            case SettingManager.STYLE_YOUTH:
                viewDoctorList =layoutInflater.inflate(R.layout.dialog_doctor_list_youth,null);
                viewConfirm=layoutInflater.inflate(R.layout.dialog_confirm_youth,null);
                adapterDoctor=new SimpleAdapter(context,doctorsManager.getDoctors(),R.layout.item_doctor_youth,new String[]{"doctor_name","this_doctor"},new int[] {R.id.tv_doctor_name,R.id.tv_doctor_this});

                break;
            default:
                break;
        }
        lv_doctor=(ListView)viewDoctorList.findViewById(R.id.lv_doctor);
        lv_doctor.setAdapter(adapterDoctor);
        lv_doctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the doctor already bound does nothing; otherwise the custom prompt is
                // written first, because showConfirm leaves the text untouched in CONFIRM_DOCTOR
                // mode.
                if(!doctorsManager.isThisDoctor(position)){
                    tv_confirmText.setText("确认绑定医师："+doctorsManager.getDoctors().get(position).get("doctor_name")+"?");

                    // Kept until Yes, when onClick passes it to bindDoctor.
                    bondDoctorPosition=position;
                    showConfirm(CONFIRM_DOCTOR);
                }


            }
        });


        //加载确认框
        TextView tv_confirmYes=(TextView)viewConfirm.findViewById(R.id.tv_confirm_yes);
        // The confirm view's buttons route to this class's onClick, which tells them apart by id
        // and then by the current confirmMode.
        tv_confirmYes.setOnClickListener(this);
        TextView tv_confirmNo=(TextView)viewConfirm.findViewById(R.id.tv_confirm_no);
        tv_confirmNo.setOnClickListener(this);
        tv_confirmText=(TextView)viewConfirm.findViewById(R.id.tv_confirm_text) ;
        im_confirm=(ImageView)viewConfirm.findViewById(R.id.im_confirm);

        //   加载开始有效测量对话框
        viewIsStartTest=layoutInflater.inflate(R.layout.dialog_start_youth,null);
        // The start-test view reuses the confirm button ids, so its Yes and No take the same
        // onClick branches; Yes reaches the default case and reports onConfirm(true).
        TextView tv_startYes=(TextView)viewIsStartTest.findViewById(R.id.tv_confirm_yes);
        tv_startYes.setOnClickListener(this);
        TextView tv_startNo=(TextView)viewIsStartTest.findViewById(R.id.tv_confirm_no);
        tv_startNo.setOnClickListener(this);
        tv_testTime=(TextView)viewIsStartTest.findViewById(R.id.tv_test_time);




        //加载当前状态对话框
        viewState=layoutInflater.inflate(R.layout.dialog_now_test_state_youth,null);
        gv_state=(GridView) viewState.findViewById(R.id.gv_now_test_state);
        // Each state row binds device_mac to the image, master_slave to the text and isChecked to
        // the check box; getState later reads the boxes back from the grid.
        List<Map<String,Object>> list= NowStateManager.getNowStateList();
        SimpleAdapter nowTestStateAdapter=new SimpleAdapter(context,list,R.layout.item_now_test_state_youth,new String[]{"device_mac","master_slave","isChecked"},new int[]{R.id.im_now_test_state, R.id.tv_now_test_state,R.id.cb_now_test_state});
        gv_state.setAdapter(nowTestStateAdapter);
        // The state, MEC and distance views wire only a Yes button, so onConfirm(false) never
        // comes from them.
        TextView tv_stateYes=(TextView)viewState.findViewById(R.id.tv_confirm_yes);
        tv_stateYes.setOnClickListener(this);


        //加载MEC对话框
        viewMecInfo=layoutInflater.inflate(R.layout.dialog_set_mec_number_youth,null);
        TextView tv_mecYes=(TextView) viewMecInfo.findViewById(R.id.tv_confirm_yes);
        tv_mecYes.setOnClickListener(this);


        // Read on Yes in CONFIRM_MEC_INFO mode and validated before reaching onMec.
        et_phone=(EditText) viewMecInfo.findViewById(R.id.et_mec_phone_number);
        et_mec=(EditText)viewMecInfo.findViewById(R.id.et_mec_number);

        //加载距离选择对话框
        viewSportDistance=layoutInflater.inflate(R.layout.dialog_choice_distance,null);
        nrv_distance=(NumberRulerView) viewSportDistance.findViewById(R.id.nrv_kilometer);
        // The ruler is limited to 0–50 km; getDistance and the distance Yes handler turn its value
        // into a string.
        nrv_distance.setMax(50);
        nrv_distance.setMin(0);
        nrv_distance.setUnit("km");
        nrv_distance.setText("自定义距离：");
        TextView tv_distanceYes=(TextView)viewSportDistance.findViewById(R.id.tv_confirm_yes);
        tv_distanceYes.setOnClickListener(this);


        //加载倒计时对话框
        viewCountDown=layoutInflater.inflate(R.layout.dialog_count_down_youth,null);
        // Updated from outside through setCountDown; the count-down view has no buttons, so it
        // closes only through cancel.
        tv_countDown=(TextView)viewCountDown.findViewById(R.id.tv_count_down);

        //加载设备类型检查对话框
        viewDeviceClassify=layoutInflater.inflate(R.layout.dialog_device_class_check_youth,null);
        ListView lv_deviceClassify=(ListView)viewDeviceClassify.findViewById(R.id.lv_device_classify);
        // List positions map to form and protocol version in the switch below: 0 singal/4.3, 1
        // six/4.3, 2 tem/4.3, 3 singal/5.0, 4 six/5.0.
        ArrayAdapter adapterDeviceClassify=new ArrayAdapter<String>(context,R.layout.item_device_classify,new String[]{"4.3单导","4.3六导","4.3温度导","5.0单导","5.0六导"});
        lv_deviceClassify.setAdapter(adapterDeviceClassify);
        lv_deviceClassify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                         switch (position){
                                                             case 0:
                                                                 deviceClassify.setDataForm("singal");
                                                                 deviceClassify.setProtoVersion("4.3");

                                                                 break;
                                                             case 1:
                                                                 deviceClassify.setDataForm("six");
                                                                 deviceClassify.setProtoVersion("4.3");

                                                                 break;
                                                             case 2:
                                                                 deviceClassify.setDataForm("tem");
                                                                 deviceClassify.setProtoVersion("4.3");

                                                                 break;
                                                             case 3:
                                                                 deviceClassify.setDataForm("singal");
                                                                 deviceClassify.setProtoVersion("5.0");

                                                                 break;
                                                             case 4:
                                                                 deviceClassify.setDataForm("six");
                                                                 deviceClassify.setProtoVersion("5.0");

                                                                 break;
                                                         }
                                                         // The choice is marked as done, then the same window
                                                         // switches to the count-down view, then the listener
                                                         // runs; the window stays non-cancelable from
                                                         // showDeviceClassify until cancel.
                                                         deviceClassify.setInit(true);
                                                         showCountDown();
                                                         if(onDeviceClassifyListener!=null){
                                                             onDeviceClassifyListener.onDeviceClassify();
                                                         }



                                                     }
                                                 });

    }

    /**
     * Rebuilds the doctor adapter each time so a style change made after initDialog picks the
     * matching row layout, then shows the list; confirmMode is not changed here.
     */
    public  void showDoctorList(){
        // 0: 夜间风格, 1: 青春风格
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:

                adapterDoctor=new SimpleAdapter(context,doctorsManager.getDoctors(),R.layout.item_doctor_night,new String[]{"doctor_name","this_doctor"},new int[] {R.id.tv_doctor_name,R.id.tv_doctor_this});

                break;
            case SettingManager.STYLE_YOUTH:

                adapterDoctor=new SimpleAdapter(context,doctorsManager.getDoctors(),R.layout.item_doctor_youth,new String[]{"doctor_name","this_doctor"},new int[] {R.id.tv_doctor_name,R.id.tv_doctor_this});

                break;
            default:
                break;
        }
        lv_doctor.setAdapter(adapterDoctor);
        adapterDoctor.notifyDataSetChanged();
        dialog.setContentView(viewDoctorList);
        dialog.show();
    }



    public void show(){};

    //内容填充
    public void showConfirm(int mode){
        // mode must be 0–11 because CONFIRM_TEXT is indexed even for logging; CONFIRM_DOCTOR keeps
        // the prompt written by the doctor list click, and every other mode replaces it with its
        // table entry, e.g. CONFIRM_RECONNECT (7) shows the disconnected-reconnect prompt.
        Log.e(TAG,CONFIRM_TEXT[mode]);
        confirmMode=mode;
        switch (mode){
            case CONFIRM_DOCTOR:
                break;
            default:
                tv_confirmText.setText(CONFIRM_TEXT[mode]);
                break;
        }

        dialog.setContentView(viewConfirm);
        dialog.show();
    }

    /**
     * Only CONFIRM_POWER_LOW shows anything; powerLow picks one of five prompts, 0 for 48 hours
     * down to 4 for 8 hours. Any other mode still overwrites confirmMode but leaves the window
     * unchanged.
     */
    public void showConfirm(int mode,int powerLow){
        confirmMode=mode;
        switch (mode){
            case CONFIRM_POWER_LOW:
                tv_confirmText.setText(POWER_LOW[powerLow]);
                dialog.setContentView(viewConfirm);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the given mac text in front of the mode's prompt, e.g. CONFIRM_DEVICE_BOND shows the
     * mac followed by the device-not-added prompt; mode must be 0–11.
     */
    public void showConfirm(int mode,String mac){
        confirmMode=mode;
        tv_confirmText.setText(mac+CONFIRM_TEXT[mode]);
        dialog.setContentView(viewConfirm);
        dialog.show();
    }




    @Override
    public void onClick(View v) {
        // Yes closes the window before dispatching, so invalid MEC input also closes it and leaves
        // only a toast.
        switch (v.getId()){
            case R.id.tv_confirm_yes:
                dialog.dismiss();
                switch (confirmMode){
                    case CONFIRM_DOCTOR:
                        doctorsManager.bindDoctor(bondDoctorPosition);
                        break;
                    case CONFIRM_GET_NOW_STATE:
                        if(onConfirmListener!=null){
                            onConfirmListener.onNowState(getState());
                        }
                        break;
                    case CONFIRM_MEC_INFO:
                        Log.e(TAG,"mec");
                        // The phone format is checked first, then the MEC number must be
                        // non-empty; onMec runs only when both pass.
                        if(RegexOpinion.isPhoneNo(et_phone.getText().toString())){
                           if(et_mec.getText().toString().equals("")){
                               Toast.makeText(context,"请输入正确的体检号",Toast.LENGTH_SHORT).show();
                           }else {
                               if(onConfirmListener!=null){
                                   onConfirmListener.onMec(et_phone.getText().toString(),et_mec.getText().toString());
                               }

                           }
                        }else {
                            Toast.makeText(context,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case  CONFIRM_SPORT_DISTANCE:
                         if(onConfirmListener!=null){
                             // Reports the ruler value as text, e.g. 12 becomes "12".
                             onConfirmListener.onDistance(nrv_distance.getValue()+"");
                         }
                            break;
                    default:
                        // Every other mode, including the start-test and plain confirm prompts,
                        // reports onConfirm(true).
                        if(onConfirmListener!=null){
                            onConfirmListener.onConfirm(true);
                        }
                        break;
                }
                break;
            case R.id.tv_confirm_no:
                // No reports false whatever confirmMode is, CONFIRM_DOCTOR included, and leaves
                // confirmMode unchanged.
                if(onConfirmListener!=null){
                    onConfirmListener.onConfirm(false);
                }
                dialog.dismiss();
                break;

        }

    }
    //显示当前状态对话框
    public void showNowState(){
        // Yes on this view sends getState() to onNowState.
        Log.e(TAG,"showNowState");
        dialog.setContentView(viewState);
        dialog.show();
        confirmMode=CONFIRM_GET_NOW_STATE;
    }

    //显示是否开启有效测量对话框
    public void showIsStartTest(String time){
        // The time text is shown exactly as passed in.
        tv_testTime.setText(time);
        dialog.setContentView(viewIsStartTest);
        dialog.show();
        confirmMode=CONFIRM_IS_START_TEST;
    }

    //显示距离选择对话框

    public void showDistance(){
        // Yes on this view sends the ruler value to onDistance.
        dialog.setContentView(viewSportDistance);
        dialog.show();
        confirmMode=CONFIRM_SPORT_DISTANCE;
    }

    //显示MEC对话框
    public void showMecInfo(){
        // The phone and MEC fields are never cleared, so they keep their previous text between
        // showings.
        dialog.setContentView(viewMecInfo);

        dialog.show();
        confirmMode=CONFIRM_MEC_INFO;
    }

    //显示倒计时对话框
    public void showCountDown(){
        // Leaves confirmMode unchanged and keeps whatever cancelable flag was set before, e.g.
        // false after showDeviceClassify.
        dialog.setContentView(viewCountDown);
        dialog.show();
    }
    //设置倒计数时间
    public void setCountDown(String time){
        tv_countDown.setText(time);
    }


    // 第3项固定为0，其余按勾选状态拼接
    private String getState(){
        // Builds a five-character 0/1 string from the first five grid children, with position 2
        // forced to 0; e.g. boxes checked at 0, 2 and 4 give 10001. The grid needs at least five
        // laid-out children, since getChildAt returns only visible ones.
        String state="";
        for(int i=0;i<5;i++){
            CheckBox cb=(CheckBox) gv_state.getChildAt(i).findViewById(R.id.cb_now_test_state);
            if(i == 2){
                state+="0";
            }
            else if(cb.isChecked()){
                state+="1";
            }else {
                state+="0";
            }
        }
        return state;
    }

    public String getDistance(){
        return nrv_distance.getValue()+"";
    }

    //取消倒计时
    public void cancel(){
        // Restores the cancelability cleared by showDeviceClassify before dismissing, so later
        // dialogs can be cancelled again.
        dialog.setCancelable(true);
        dialog.dismiss();
    }

    //监听设备类型选择
    public interface OnDeviceClassifyListener{
        void onDeviceClassify();

    };

    /**
     * The listener runs after a device type is picked, once DeviceClassify is updated and the
     * count-down is showing.
     */
    public void setOnDeviceClassifyListener(OnDeviceClassifyListener onDeviceClassifyListener){
        this.onDeviceClassifyListener=onDeviceClassifyListener;
    }

    //显示设备类型选择对话框
    public void showDeviceClassify(){
        dialog.setContentView(viewDeviceClassify);
        dialog.show();
        // Set after show; it blocks dismissal by back key or outside touch until cancel restores
        // it.
        dialog.setCancelable(false);
    }




    //监听确认事件
    public interface OnConfirmListener{
        /**
         * Gets true for Yes in modes without their own callback, and false for any No.
         */
        void onConfirm(boolean isOperable);
         void onNowState(String state);
        void onMec(String phone,String mecNumber);
        void onDistance(String distance);
    };

    /**
     * Only one listener is kept; setting a new one replaces the previous.
     */
    public void setOnConfirmListener(OnConfirmListener onConfirmListener){
        this.onConfirmListener=onConfirmListener;
    }

    public int getConfirmMode(){
        return confirmMode;
    }

    /**
     * Changes which branch the next Yes click takes without changing the view shown.
     */
    public void setConfirmMode(int confirmMode){
        this.confirmMode=confirmMode;
    }

}
