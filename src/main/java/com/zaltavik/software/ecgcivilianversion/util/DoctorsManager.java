/*
 * Loads the doctor list and the account's bound doctor from the server, and binds a chosen doctor.
 * initDoctors resets the state and sends two requests. One fills thisDoctor with the bound
 * doctor's ID; the other turns each doctor row into a map with name, ID and a current-doctor
 * label. One listener gets onInit or onError from both replies and onBind from bindDoctor, so
 * onInit can arrive twice per initDoctors.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.util.Log;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 当前医生管理
 */

public class DoctorsManager {
    private List<Map<String, Object>> doctors;
    private OnDoctorsInitListener onDoctorsInitListener;
    private Map<String, Object> bindDoctor;
    /**
     * Stays empty until the bind reply is handled, so a list reply handled before it marks no
     * doctor as current.
     */
    private String thisDoctor = "";

    private static DoctorsManager doctorsManager;

    private DoctorsManager() {

    }

    public static DoctorsManager getInstance() {
        if (doctorsManager == null) {
            synchronized (DoctorsManager.class) {
                if (doctorsManager == null) {
                    doctorsManager = new DoctorsManager();
                }
            }
        }
        return doctorsManager;
    }

    public void initDoctors() {
        // A new list is created, so a reference taken earlier from getDoctors keeps the old
        // entries.
        doctors = new ArrayList<>();
        thisDoctor = "";
        MySocketTask boundDoctorTask = new MySocketTask();
        boundDoctorTask.execute("1", "doctorBind", "get", SettingManager.getInstance().getSessionId(), "=");
        boundDoctorTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // thisDoctor is read from row 0, field 1 before onInit runs. Code "407" is reported
                // through onError; other codes notify nothing.
                if (result.getResult_code().equals("100")) {
                    thisDoctor = result.getData().get(0).get(1).getField_value();
                    if (onDoctorsInitListener != null) {
                        onDoctorsInitListener.onInit();
                    }
                } else if (result.getResult_code().equals("407")) {
                    if (onDoctorsInitListener != null) {
                        onDoctorsInitListener.onError();
                    }
                }
            }
        });
        MySocketTask doctorListTask = new MySocketTask();
        doctorListTask.execute("1", "doctorList", "get");
        doctorListTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Rows are added before the result code is checked, so rows in a non-"100" reply
                // still end up in doctors. Only a "doctorid" field sets "this_doctor".
                for (List<ServerResultInfo.DataBean> list : result.getData()) {
                    Map<String, Object> doctor = new HashMap<>();
                    for (ServerResultInfo.DataBean dataBean : list) {
                        if (dataBean.getField_name().equals("doctorname")) {
                            doctor.put("doctor_name", dataBean.getField_value());
                        } else if (dataBean.getField_name().equals("doctorid")) {
                            doctor.put("doctor_id", dataBean.getField_value());
                            if (thisDoctor.equals(dataBean.getField_value())) {
                                doctor.put("this_doctor", "当前医师");
                                Log.e("thisdoctor", dataBean.getField_value());
                            } else {
                                doctor.put("this_doctor", "");
                            }
                        }
                    }
                    doctors.add(doctor);
                }
                if (result.getResult_code().equals("100")) {
                    // The listener gets onInit after the rows of this reply are added to doctors.
                    if (onDoctorsInitListener != null) {
                        onDoctorsInitListener.onInit();
                    }
                } else if (result.getResult_code().equals("407")) {
                    if (onDoctorsInitListener != null) {
                        onDoctorsInitListener.onError();
                    }
                }
            }
        });
    }

    public List<Map<String, Object>> getDoctors() {
        return doctors;
    }

    public boolean isThisDoctor(int position) {
        // Reads thisDoctor at call time, so it can be right even when the map's label was built
        // before the bind reply. A position outside the list throws IndexOutOfBoundsException.
        return thisDoctor.equals(doctors.get(position).get("doctor_id"));
    }

    public void bindDoctor(final int bindDoctorPosition) {
        MySocketTask mySocketTask = new MySocketTask();
        // Sends the name and ID found at that position in the current list, the current time from
        // FormatCast, and a fixed end timestamp.
        mySocketTask.execute("1", "doctorBind", "update", SettingManager.getInstance().getSessionId(),
                "=", (String) doctors.get(bindDoctorPosition).get("doctor_name"), "=",
                (String) doctors.get(bindDoctorPosition).get("doctor_id"), "=",
                FormatCast.getFullDate(), "=", "20500101000000", "=");
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Only "100" counts as success. thisDoctor is not updated here, so labels and
                // isThisDoctor keep their old values until initDoctors runs again.
                if (result.getResult_code().equals("100")) {
                    if (onDoctorsInitListener != null) {
                        onDoctorsInitListener.onBind(true);
                    }
                } else {
                    if (onDoctorsInitListener != null) {
                        onDoctorsInitListener.onBind(false);
                    }
                }
            }
        });
    }


    public interface OnDoctorsInitListener {
        void onInit();

        void onError();

        void onBind(boolean isSuccess);
    }

    /**
     * Replaces the single listener. Passing null silences every callback, since each use checks
     * for null.
     */
    public void setOnDoctorsInitListener(OnDoctorsInitListener onDoctorsInitListener) {
        this.onDoctorsInitListener = onDoctorsInitListener;
    }
}
