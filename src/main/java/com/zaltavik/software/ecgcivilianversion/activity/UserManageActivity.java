/*
 * Edits an existing user profile, or creates a new one, and sends it to the server. onCreate picks
 * a themed layout, copies the user list from GatherUsersManager and, when the "user_position"
 * extra is not negative, fills the form from that entry's map. Age, height and weight are chosen
 * in a NumberRulerView popup that opens when their checkboxes are checked. Four digit strings are
 * unpacked into int arrays, which a ChoiceView shows under RadioGroup tabs. Saving packs the form
 * back into strings and runs a MySocketTask; a success code reloads GatherUsersManager and closes
 * the screen.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.UUIDFactory;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.CheckBoxSex;
import com.zaltavik.software.ecgcivilianversion.view.ChoiceView;
import com.zaltavik.software.ecgcivilianversion.view.NumberRulerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserManageActivity extends AppCompatActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private final static String TAG = UserManageActivity.class.getSimpleName();

	private ImageView im_resumeReturn, im_addUser, im_return;
	private TextView tv_updateUserInfo, tv_setDefaultUser;
	private ListView lv_user;
	private CheckBox cb_userAge, cb_userHeight, cb_userWeight;
	private EditText et_userName;
	private CheckBoxSex checkBoxSex;
	private RadioGroup rg_choice;
	private NumberRulerView rulerView;
	private ChoiceView choiceView;

	//生活习惯
	private String[] livingHabitLabels = new String[]{"饮酒", "锻炼", "熬夜", "吸烟"};
	private String[] foodLabels = new String[]{"咸", "甜", "辣", "酸", "冷", "荤", "油", "海", "蔬", "果"};
	private String[] mainNormLabels = new String[]{"血糖", "血压", "血脂"};
	private String[] anamnesisLabels = new String[]{"脑", "心", "肝", "脾", "胃", "肾", "肺", "胆", "肠", "椎"};

	/**
	 * Starting values shown for a new user until the ruler popup changes them; initUserInfo
	 * overwrites them from the stored entry.
	 */
	private int userAge = 57;
	private int userHeight = 178;
	private int userWeight = 123;

	/**
	 * One int per label in the matching label array, so each array's length must equal its labels'
	 * length; they stay all zero for a new user.
	 */
	private int livingHabitArray[] = new int[4];
	private int eatHabitArray[] = new int[10];
	private int mainNormArray[] = new int[3];
	private int anamnesisArray[] = new int[10];

	private SimpleAdapter simpleAdapter;
	private Context context = this;
	/**
	 * Index into list of the user being edited; a negative value means a new user, which makes
	 * updateUserInfo generate an id and disables setDefault.
	 */
	private int position;   //用户在listView中的位置id
	/**
	 * Each map holds one user's fields as strings under keys such as "user_name", "user_age" and
	 * "user_life"; it is a new ArrayList over the manager's list, so removals here do not change
	 * the manager's list.
	 */
	private List<Map<String, Object>> list;
	private GatherUsersManager gatherUsersManager;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switch (SettingManager.getInstance().getStyle()) {
			case SettingManager.STYLE_NIGHT:
				setContentView(R.layout.slidingmenu_user_info_night);
				break;
			case SettingManager.STYLE_YOUTH:
				setContentView(R.layout.slidingmenu_user_info_youth);
				break;
		}

		// With no extra the first user, index 0, is edited; callers must pass a negative value to
		// get the new-user form.
		position = getIntent().getIntExtra("user_position", 0);
		gatherUsersManager = GatherUsersManager.getInstance();
		list = new ArrayList<>(gatherUsersManager.getList());
		// initView must run before radioButtonGroupInit and initUserInfo, because both use the
		// views it looks up.
		initView();
		radioButtonGroupInit();
		if (position > -1) {
			initUserInfo(position);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The current session id is compared with a fixed value; on a match the screen closes when
		// the user returns to it.
		if (SettingManager.getInstance().getSessionId().equals("41414141414141414141414141414141")) {
			finish();
		}
	}

	private void initUserInfo(int position){
		et_userName.setText((String) list.get(position).get("user_name"));
		et_userName.setHint((String) list.get(position).get("user_name"));
		checkBoxSex.setCheck("女".equals(list.get(position).get("user_sex")));
		// The stored numbers are strings, so a missing or non-numeric value throws here during
		// onCreate.
		userAge = Integer.valueOf((String) list.get(position).get("user_age"));
		userHeight = Integer.valueOf((String) list.get(position).get("user_height"));
		userWeight = Integer.valueOf((String) list.get(position).get("user_weight"));

		cb_userAge.setText(userAge + "岁 >");
		cb_userHeight.setText(userHeight + "cm >");
		cb_userWeight.setText(userWeight + "kg >");

		setLivingHabitArray((String) list.get(position).get("user_life"));
		setEatHabitArray((String) list.get(position).get("user_food"));
		setMainNormArray((String) list.get(position).get("user_point"));
		setAnamnesisArray((String) list.get(position).get("user_anamnesis"));

		// The set...Array calls above replace the arrays with new instances, so the ChoiceView is
		// bound again and the tab reset to living habits; otherwise it would keep the arrays bound
		// before loading.
		radioButtonGroupInit();
	}

	private void radioButtonGroupInit() {
		rg_choice = (RadioGroup) findViewById(R.id.rg_choice);
		rg_choice.check(R.id.rb_living_habit);
		// The initView arguments are the same for every tab; only the value array and its labels
		// change.
		choiceView.initView(1, 3, 3, 40, Color.BLUE, 5, livingHabitArray, livingHabitLabels);
		rg_choice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				switch (checkedId) {
					case R.id.rb_living_habit:
						choiceView.initView(1, 3, 3, 40, Color.BLUE, 5, livingHabitArray, livingHabitLabels);
						break;
					case R.id.rb_eat_habit:
						choiceView.initView(1, 3, 3, 40, Color.BLUE, 5, eatHabitArray, foodLabels);
						break;
					case R.id.rb_main_norm:
						choiceView.initView(1, 3, 3, 40, Color.BLUE, 5, mainNormArray, mainNormLabels);
						break;
					case R.id.rb_anamnesis:
						choiceView.initView(1, 3, 3, 40, Color.BLUE, 5, anamnesisArray, anamnesisLabels);
						break;
				}
			}
		});
	}

	private void initView() {

		im_resumeReturn = (ImageView) findViewById(R.id.im_resume_return);
		im_resumeReturn.setOnClickListener(this);

		tv_updateUserInfo = (TextView) findViewById(R.id.tv_update_user_info);
		tv_updateUserInfo.setOnClickListener(this);

		tv_setDefaultUser = (TextView) findViewById(R.id.tv_set_default_user);
		tv_setDefaultUser.setOnClickListener(this);

		et_userName = (EditText) findViewById(R.id.et_user_name);
		et_userName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					et_userName.setCursorVisible(true);
				}
				// Returning false lets the EditText still handle the touch normally, for focus and
				// the keyboard; the listener only makes the cursor visible.
				return false;
			}
		});

		checkBoxSex = (CheckBoxSex) findViewById(R.id.cbs_sex);
		checkBoxSex.setBackColor(0xfff0ffff);
		checkBoxSex.setCheckColor(0xff00bfff);
		checkBoxSex.setBackGround(0xfff0ffff);

		choiceView = (ChoiceView) findViewById(R.id.choice_view);

		cb_userAge = (CheckBox) findViewById(R.id.cb_user_age);
		cb_userAge.setOnCheckedChangeListener(this);

		cb_userHeight = (CheckBox) findViewById(R.id.cb_user_height);
		cb_userHeight.setOnCheckedChangeListener(this);

		cb_userWeight = (CheckBox) findViewById(R.id.cb_user_weight);
		cb_userWeight.setOnCheckedChangeListener(this);

		// Labels show the default values here; initUserInfo replaces them for an existing user.
		cb_userAge.setText(userAge + "岁 >");
		cb_userHeight.setText(userHeight + "cm >");
		cb_userWeight.setText(userWeight + "kg >");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Only the first back press of a key repeat closes the screen; the return value still
		// comes from the superclass in both branches.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			isHandled = super.onKeyDown(keyCode, event);
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private void showPopupWindowRuler(final CheckBox view, int value) {

		View contentView = LayoutInflater.from(this).inflate(R.layout.view_ruler, null);

		// The popup is sized from the checkbox: a 200×50 checkbox gives an 800×450 popup; the last
		// argument makes it focusable.
		final PopupWindow popupWindow = new PopupWindow(contentView, view.getWidth() * 4, view.getHeight() * 9, true);
		rulerView = (NumberRulerView) contentView.findViewById(R.id.nrv);
		rulerView.setValue(value);
		//需要设置下最大值
		switch (view.getId()) {
			case R.id.cb_user_age:
				rulerView.setUnit("岁");
				rulerView.setMin(0);
				rulerView.setMax(100);
				rulerView.setValue(userAge);
				rulerView.setText("请拖动光标选择当前年龄");
				break;
			case R.id.cb_user_height:
				rulerView.setUnit("cm");
				rulerView.setMin(100);
				rulerView.setMax(200);
				rulerView.setValue(userHeight);
				rulerView.setText("请拖动光标选择当前身高");
				break;
			case R.id.cb_user_weight:
				rulerView.setUnit("kg");
				rulerView.setMin(10);
				rulerView.setMax(160);
				rulerView.setValue(userWeight);
				rulerView.setText("请拖动光标选择当前体重");
				break;
		}
		rulerView.setOnNumberChangeListener(new NumberRulerView.OnNumberChangeListener() {
			@Override
			public void onNumberChange(int number) {
				switch (view.getId()) {
					case R.id.cb_user_age:
						userAge = number;
						view.setText(number + "岁 >");
						break;
					case R.id.cb_user_height:
						userHeight = number;
						view.setText(number + "cm >");
						break;
					case R.id.cb_user_weight:
						userWeight = number;
						view.setText(number + "kg >");
						break;
				}
			}
		});
		// 设置POPUPWINDOW可以弹出框点击事件
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				return false;
			}
		});
		switch (SettingManager.getInstance().getStyle()) {
			case SettingManager.STYLE_NIGHT:
				popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_night));
				break;
			case SettingManager.STYLE_YOUTH:
				popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_youth));
				break;
		}

		// 设置好参数之后再show
		popupWindow.showAsDropDown(cb_userWeight, 0, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Unchecking on dismiss is what lets the next tap check the box again and fire
				// onCheckedChanged to reopen the ruler.
				view.setChecked(false);

			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.im_resume_return:
				finish();
				break;
			case R.id.tv_update_user_info:
				updateUserInfo();
				break;
			case R.id.tv_set_default_user:
				// A new user has no list entry or server id yet, so setting a default is ignored.
				if (position > -1) {
					setDefault(position);
				}
				break;
		}
	}

	private String getSex() {
		String sex = "";
		// Checked means female, matching initUserInfo, which checks the box when user_sex is "女".
		if (checkBoxSex.isCheck()) {
			sex = "女";
		} else {
			sex = "男";
		}
		return sex;
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private void updateUserInfo() {
		String userId, userName;
		// A new user gets the first 18 characters of a generated UUID as the id; an existing user
		// keeps the stored "user_id".
		if (position < 0) {
			userId = UUIDFactory.userUUID().substring(0, 18);
		} else {
			userId = (String) list.get(position).get("user_id");
		}
		String userLabel = "用户" + position;
		// An empty name falls back to the hint, which initUserInfo sets to the stored name, and
		// then to a fixed default name when there is no hint.
		if (et_userName.getText().toString() != null && et_userName.getText().toString().equals("")) {
			if (et_userName.getHint() != null) {
				userName = et_userName.getHint().toString();
			} else {
				userName = "测试用户";
			}
		} else {
			userName = et_userName.getText().toString();
		}
		MySocketTask mySocketTask = new MySocketTask();
		// The arguments are the request type, then the session id and each field, each followed by
		// "=". Age comes before weight and height, and a fixed city string sits before the four
		// habit strings.
		mySocketTask.execute("1", "testUser", "update",
				SettingManager.getInstance().getSessionId(), "=",
				userId, "=",
				userName, "=",
				getSex(), "=",
				userAge + "", "=",
				userWeight + "", "=",
				userHeight + "", "=",
				"太原", "=",
				getLife(), "=",
				getFood(), "=",
				getMainNorm(), "=",
				getAnamnesis(), "=");

		mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
			@Override
			public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
				// Code "100" is success; only then are the shared users reloaded and the screen
				// closed. Codes "306" (user limit reached) and "307" (duplicate name) get their
				// own messages, and any other code shows a connection error.
				if (result.getResult_code().equals("100")) {
					Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
					gatherUsersManager.initGatherUsersManager();
					finish();
				} else if (result.getResult_code().equals("306")){
					Toast.makeText(context, "用户数已达上限", Toast.LENGTH_SHORT).show();
				} else if (result.getResult_code().equals("307")){
					Toast.makeText(context, "用户不能重名", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "连接失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The false call, which the popup's dismiss listener makes, is ignored so that unchecking
		// does not reopen the ruler.
		if (isChecked) {
			switch (buttonView.getId()) {
				case R.id.cb_user_age:
					showPopupWindowRuler((CheckBox) buttonView, userAge);
					break;
				case R.id.cb_user_height:
					showPopupWindowRuler((CheckBox) buttonView, userHeight);
					break;
				case R.id.cb_user_weight:
					showPopupWindowRuler((CheckBox) buttonView, userWeight);
					break;
			}
		}
	}

	private void deleteUser(int position) {
		// An entry whose "default_user" value marks it as the default cannot be removed.
		if (list.get(position).get("default_user").equals("默认用户")) {
			Toast.makeText(this, "请先修改默认用户后再删除", Toast.LENGTH_SHORT).show();
		} else {
			list.remove(position);
			simpleAdapter.notifyDataSetChanged();
		}
	}

	private void setDefault(int position) {
		MySocketTask mySocketTask = new MySocketTask();
		mySocketTask.execute("1", "defaultUser", "update",
				SettingManager.getInstance().getSessionId(), "=",
				(String) list.get(position).get("user_id"), "=");

		mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
			@Override
			public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
				// On success the shared users are reloaded so the new default is seen elsewhere;
				// unlike a save, the screen stays open.
				if (result.getResult_code().equals("100")) {
					Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
					gatherUsersManager.initGatherUsersManager();
				} else {
					Toast.makeText(context, "连接失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Turns a digit string into one int per character, e.g. "1010" gives [1, 0, 1, 0]. The string
	 * needs at least 4 characters, each a decimal digit; a shorter string or another character
	 * throws. The three setters below follow the same rule with lengths 10, 3 and 10.
	 */
	public void setLivingHabitArray(String life){
		livingHabitArray = new int[4];
		for (int i = 0; i < 4; i++) {
			livingHabitArray[i] = Integer.valueOf("" + life.charAt(i));
		}
	}

	public void setEatHabitArray(String food){
		eatHabitArray = new int[10];
		for (int i = 0; i < 10; i++) {
			eatHabitArray[i] = Integer.valueOf("" + food.charAt(i));
		}
	}

	public void setMainNormArray(String point){
		mainNormArray = new int[3];
		for (int i = 0; i < 3; i++) {
			mainNormArray[i] = Integer.valueOf("" + point.charAt(i));
		}
	}

	public void setAnamnesisArray(String anamnesis){
		anamnesisArray = new int[10];
		for (int i = 0; i < 10; i++) {
			anamnesisArray[i] = Integer.valueOf("" + anamnesis.charAt(i));
		}
	}

	/**
	 * Concatenates the array back into a digit string, undoing setLivingHabitArray, e.g. [1, 0, 1,
	 * 0] gives "1010". A value above 9 would add more than one character and shift every later
	 * position.
	 */
	private String getLife() {
		String life = "";
		for (int i = 0; i < livingHabitArray.length; i++) {
			life += livingHabitArray[i];
		}
		return life;
	}

	/**
	 * Same packing for the 10 food values.
	 */
	private String getFood(){
		String food = "";
		for (int i = 0; i < eatHabitArray.length; i++) {
			food += eatHabitArray[i];
		}
		return food;
	}

	/**
	 * Same packing for the 10 anamnesis values.
	 */
	private String getAnamnesis(){
		String anamnesis = "";
		for (int i = 0; i < anamnesisArray.length; i++) {
			anamnesis += anamnesisArray[i];
		}
		return anamnesis;
	}

	/**
	 * Same packing for the 3 main norm values, e.g. [0, 1, 1] gives "011".
	 */
	private String getMainNorm(){
		String mainNorm = "";
		for (int i = 0; i < mainNormArray.length; i ++){
			mainNorm += mainNormArray[i];
		}
		return mainNorm;
	}
}
