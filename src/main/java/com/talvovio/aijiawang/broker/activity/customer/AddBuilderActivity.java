/*
 * Collects a customer's name, phone number, gender, remark, two regions and five preference
 * options, then posts them to the save-customer endpoint, either as a new customer or, when the
 * launching intent carries the bianji flag, as an edit of an existing one. init binds the views,
 * prefills them from the passed Data JSON in edit mode and installs a phone text watcher; onClick
 * then wires every listener. The phone field shares fullTel, halfTel and visial with the full/half
 * toggle, so the number sent is always fullTel while the field may show a masked copy. Region
 * selection runs getCity, which loads static region lists off the main thread and lets the handler
 * show the picker; recommended projects come back through onActivityResult and fill a list sized
 * to its content.
 */
package com.talvovio.aijiawang.broker.activity.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.RegionInfo;
import com.bigkoo.pickerview.dao.RegionDAO;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.BaseActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.activity.project.AddRcmdProjectActivity;
import com.talvovio.aijiawang.broker.adapter.ShowRcmdPjtAdapter;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.talvovio.aijiawang.broker.util.Validator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 添加客户页面
 *
 */
public class AddBuilderActivity extends BaseActivity{
	private EditText customerName,customerTel,remark;
	private TextView lady,gentlemen,intentAreaText,liveAreaText,fastFollow,halfNum,allNum;
	private LinearLayout liveAreaLinear,intentAreaLinear;
	private RadioGroup CustomerLevel,BuyAim,priceIntent,productintent,areaintent;
	/**
	 * Each prefix matches one radio group: level for CustomerLevel, aim for BuyAim, tent for
	 * priceIntent, ptent for productintent and atent for areaintent; init checks them directly
	 * when prefilling an edited customer.
	 */
	private RadioButton level1,level2,level3,level4,aim1,aim2,aim3,tent1,tent2,tent3,tent4
	,ptent1,ptent2,ptent3,ptent4,atent1,atent2,atent3,atent4;
	private Button back;
	/**
	 * Current choice of each option group, sent as optionValue entries in Items; init's defaults
	 * equal the values the listeners assign for the first button of each group.
	 */
	private String level,aim,pricetent,productent,areatent;
	/**
	 * sex is 1 for the gentlemen choice and 0 for the lady choice and is sent unchanged as gender.
	 */
	private int TYPE = LIVE,sex=1;
	private JSONObject optionObject;
	private JSONArray optionArray;
	//控制是否显示全号，标识全号还是半号,默认显示全号
	private boolean visial = true;
	private TextView titlename;
	private RelativeLayout visibleRel;
	OptionsPickerView pvOptions;
	TimePickerView pvTime;
	/**
	 * These lists are static, so they are shared by every instance of this activity and loaded at
	 * most once while provinceList stays non-null; cityList.get(i) holds the cities of province i
	 * and districtList.get(i).get(j) the districts of city j in that province.
	 */
	static ArrayList<RegionInfo> provinceList;
	static ArrayList<ArrayList<RegionInfo>> cityList = new ArrayList<ArrayList<RegionInfo>>();
	static ArrayList<ArrayList<ArrayList<RegionInfo>>> districtList = new ArrayList<ArrayList<ArrayList<RegionInfo>>>();
	private Bundle bundle;
	/**
	 * fullTel is the number that is validated and sent; halfTel is its masked display form, the
	 * first three characters, four asterisks, then everything from the eighth character, so
	 * 12345678901 becomes 123****8901.
	 */
	private String customerId,fullTel="",halfTel="";
	private RelativeLayout rcmdProjectRel;
	private View rcmdview;
	private ListView addpjctList;
	private ShowRcmdPjtAdapter adapter;
	private showRcdProjectAdapter showAdapter;
	/**
	 * projectIds is filled only from the recommend-project result and is sent only when non-empty.
	 */
	private String projectId,projectIds;
	/**
	 * TENT and LIVE tell the picker callback whether to write into the intent area text or the
	 * live area text.
	 */
	private static final int TENT=2;
	private static final int LIVE=1;

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the main thread
	 * and can touch views; the message value is not read.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			System.out.println(System.currentTimeMillis());
			// Binds the static lists only after the background load has finished, so the three
			// columns show provinces, their cities and their districts.
			pvOptions.setPicker(provinceList,cityList, districtList, true);
			pvOptions.setCyclic(true,true,true);
			// Starts every column on its first entry.
			pvOptions.setSelectOptions(0,0,0);
			pvOptions.show();
			// Makes both area rows tappable again; getCity disables them until the picker has been
			// shown.
			intentAreaLinear.setClickable(true);
			liveAreaLinear.setClickable(true);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_builder);
		init();
		onClick();
	}

	/**
	 * Looks up every view, sets the option defaults, prefills the form in edit mode and attaches
	 * the phone watcher.
	 */
	private void init(){
		level = "A";//标识默认选择项为A级
		aim="投资";//标识默认购房目的为“投资”
		pricetent="100万";
		productent="普通住宅";
		areatent="80m²";
		projectId = new String();
		titlename = (TextView)findViewById(R.id.titlename);
		visibleRel = (RelativeLayout)findViewById(R.id.visibleRel);
		halfNum = (TextView)findViewById(R.id.halfNum);
		allNum = (TextView)findViewById(R.id.fullNum);
		addpjctList= (ListView)findViewById(R.id.addpjctList);
		rcmdview= findViewById(R.id.rcmdview);
		rcmdProjectRel= (RelativeLayout) findViewById(R.id.rcmdProjectRel);
		level1 = (RadioButton)findViewById(R.id.level1);
		level2 = (RadioButton)findViewById(R.id.level2);
		level3 = (RadioButton)findViewById(R.id.level3);
		level4 = (RadioButton)findViewById(R.id.level4);
		aim1 = (RadioButton)findViewById(R.id.aim1);
		aim2 = (RadioButton)findViewById(R.id.aim2);
		aim3 = (RadioButton)findViewById(R.id.aim3);
		tent1 = (RadioButton)findViewById(R.id.tent1);
		tent2 = (RadioButton)findViewById(R.id.tent2);
		tent3 = (RadioButton)findViewById(R.id.tent3);
		tent4 = (RadioButton)findViewById(R.id.tent4);
		ptent1 = (RadioButton)findViewById(R.id.ptent1);
		ptent2 = (RadioButton)findViewById(R.id.ptent2);
		ptent3 = (RadioButton)findViewById(R.id.ptent3);
		ptent4 = (RadioButton)findViewById(R.id.ptent4);
		atent1 = (RadioButton)findViewById(R.id.atent1);
		atent2 = (RadioButton)findViewById(R.id.atent2);
		atent3 = (RadioButton)findViewById(R.id.atent3);
		atent4 = (RadioButton)findViewById(R.id.atent4);
		fastFollow = (TextView)findViewById(R.id.fastFollow);
		back = (Button)findViewById(R.id.back);
		customerName = (EditText)findViewById(R.id.customerName);
		lady = (TextView)findViewById(R.id.lady);
		gentlemen = (TextView)findViewById(R.id.gentlemen);
		customerTel = (EditText)findViewById(R.id.customerTel);
		liveAreaLinear = (LinearLayout)findViewById(R.id.liveAreaLinear);
		liveAreaText = (TextView)findViewById(R.id.liveAreaText);
		intentAreaLinear = (LinearLayout)findViewById(R.id.intentAreaLinear);
		intentAreaText = (TextView)findViewById(R.id.intentAreaText);
		CustomerLevel = (RadioGroup)findViewById(R.id.CustomerLevel);
		BuyAim = (RadioGroup)findViewById(R.id.BuyAim);
		priceIntent = (RadioGroup)findViewById(R.id.priceIntent);
		productintent = (RadioGroup)findViewById(R.id.productintent);
		areaintent = (RadioGroup)findViewById(R.id.areaintent);
		remark = (EditText)findViewById(R.id.remark);


		// The extras are kept in a field because fastFollow checks the same bianji flag again to
		// choose between edit and add behaviour and to decide whether to send id.
		bundle = this.getIntent().getExtras();
		// Edit mode hides the recommend-project row and shows the full/half toggle straight away,
		// without waiting for the watcher.
		if(bundle!=null&&bundle.getBoolean("bianji", false)){
			titlename.setText("编辑客户");
			rcmdProjectRel.setVisibility(View.GONE);
			rcmdview.setVisibility(View.GONE);
			visibleRel.setVisibility(View.VISIBLE);
			JSONObject dataObject = JSON.parseObject(bundle.getString("Data"));
			if(dataObject.getString("customerName")!=null)
				customerName.setText(dataObject.getString("customerName"));
			if(dataObject.getString("phoneNo")!=null){
				customerTel.setText(dataObject.getString("phoneNo"));
				fullTel = dataObject.getString("phoneNo");
				// Uses the same masking as the text watcher; a number shorter than 7 characters
				// keeps only its first three.
				halfTel = fullTel.substring(0, Math.min(3, fullTel.length()))+"****"+fullTel.substring(Math.min(7, fullTel.length()));
				// A locked customer keeps the phone field disabled and hides the toggle; the
				// visible flag then decides whether the full or masked number is shown.
				if(dataObject.getString("isLocked")!=null){
					if(dataObject.getBoolean("isLocked")){
						customerTel.setEnabled(false);
						customerTel.setFocusable(false);
						customerTel.setFocusableInTouchMode(false);
						visibleRel.setVisibility(View.GONE);
						// visible is read as a string first so that a missing or empty value
						// leaves the display unchanged; only a non-empty value is turned into a
						// boolean.
						if(dataObject.getString("visible")!=null&&(!"".equals(dataObject.getString("visible")))){
							if(!dataObject.getBooleanValue("visible")){
								customerTel.setText(halfTel);
								setVisal(false);
							}else{
								setVisal(true);
								// setVisal enables the field: lock it again
								customerTel.setEnabled(false);
								customerTel.setFocusable(false);
								customerTel.setFocusableInTouchMode(false);
							}
						}
					}else{
						if(dataObject.getString("visible")!=null&&(!"".equals(dataObject.getString("visible")))){
							if(!dataObject.getBooleanValue("visible")){
								customerTel.setText(halfTel);
								setVisal(false);
							}else{
								setVisal(true);
							}
						}
					}
				}
			}
			// customerId is later sent as id, but only in edit mode.
			customerId = dataObject.getString("id");
			System.out.println("customerId:"+customerId);
			// Only an explicit false selects the lady choice; a missing or true gender leaves sex
			// at 1.
			if(dataObject.getBoolean("gender")!=null&&(!dataObject.getBoolean("gender"))){
				sex=0;
				lady.setBackgroundResource(R.drawable.womanclick);
				gentlemen.setBackgroundResource(R.drawable.manunclick);
				lady.setTextColor(this.getResources().getColor(R.color.white));
				gentlemen.setTextColor(this.getResources().getColor(R.color.skyblue));
			}
			if(dataObject.getString("remark")!=null)
				remark.setText(dataObject.getString("remark"));
			// Every item holds an optionName and optionValue, using the same names fastFollow
			// writes, so an edited customer's options come back into the same fields.
			JSONArray itemArray = dataObject.getJSONArray("items");
			// Values that match no case leave the default chosen in init, so an unknown value is
			// saved again as that default.
			for(int i=0;i<itemArray.size();i++){
				JSONObject Data = itemArray.getJSONObject(i);
				if(Data.getString("optionName")!=null){
					if((Data.getString("optionName").equals("居住区域"))&&(Data.getString("optionValue")!=null))
						liveAreaText.setText(Data.getString("optionValue"));
					if((Data.getString("optionName").equals("意向区域"))&&(Data.getString("optionValue")!=null))
						intentAreaText.setText(Data.getString("optionValue"));
					// The radio group listeners are attached later in onClick, so setChecked here
					// cannot update level, which is why each case assigns the field itself.
					if((Data.getString("optionName").equals("客户等级"))&&(Data.getString("optionValue")!=null))
						switch (Data.getString("optionValue")) {
						case "A":
							level="A";
							level1.setChecked(true);
							level2.setChecked(false);
							level3.setChecked(false);
							level4.setChecked(false);
							break;
						case "B":
							level="B";
							level1.setChecked(false);
							level2.setChecked(true);
							level3.setChecked(false);
							level4.setChecked(false);
							break;
						case "C":
							level="C";
							level1.setChecked(false);
							level2.setChecked(false);
							level3.setChecked(true);
							level4.setChecked(false);
							break;
						case "D":
							level="D";
							level1.setChecked(false);
							level2.setChecked(false);
							level3.setChecked(false);
							level4.setChecked(true);
							break;
						default:
							break;
						}
					if((Data.getString("optionName").equals("购房目的"))&&(Data.getString("optionValue")!=null))
						switch (Data.getString("optionValue")) {
						case "投资":
							aim="投资";
							aim1.setChecked(true);
							aim2.setChecked(false);
							aim3.setChecked(false);
							break;
						case "自住":
							aim="自住";
							aim1.setChecked(false);
							aim2.setChecked(true);
							aim3.setChecked(false);
							break;
						case "无所谓":
							aim="无所谓";
							aim1.setChecked(false);
							aim2.setChecked(false);
							aim3.setChecked(true);
							break;
						default:
							break;
						}
					if((Data.getString("optionName").equals("总价意向"))&&(Data.getString("optionValue")!=null))
						switch (Data.getString("optionValue")) {
						case "100万":
							pricetent="100万";
							tent1.setChecked(true);
							tent2.setChecked(false);
							tent3.setChecked(false);
							tent4.setChecked(false);
							break;
						case "200万":
							pricetent="200万";
							tent1.setChecked(false);
							tent2.setChecked(true);
							tent3.setChecked(false);
							tent4.setChecked(false);
							break;
						case "300万":
							pricetent="300万";
							tent1.setChecked(false);
							tent2.setChecked(false);
							tent3.setChecked(true);
							tent4.setChecked(false);
							break;
						case "400万及以上":
							pricetent="400万及以上";
							tent1.setChecked(false);
							tent2.setChecked(false);
							tent3.setChecked(false);
							tent4.setChecked(true);
							break;
						default:
							break;
						}
					if((Data.getString("optionName").equals("产品意向"))&&(Data.getString("optionValue")!=null))
						switch (Data.getString("optionValue")) {
						case "公寓":
							productent="公寓";
							ptent1.setChecked(false);
							ptent2.setChecked(false);
							ptent3.setChecked(true);
							ptent4.setChecked(false);
							break;
						case "别墅":
							productent="别墅";
							ptent1.setChecked(false);
							ptent2.setChecked(true);
							ptent3.setChecked(false);
							ptent4.setChecked(false);
							break;
						case "商铺":
							productent="商铺";
							ptent1.setChecked(false);
							ptent2.setChecked(false);
							ptent3.setChecked(false);
							ptent4.setChecked(true);
							break;
						case "普通住宅":
							productent="普通住宅";
							ptent1.setChecked(true);
							ptent2.setChecked(false);
							ptent3.setChecked(false);
							ptent4.setChecked(false);
							break;
						default:
							break;
						}
					if((Data.getString("optionName").equals("面积意向"))&&(Data.getString("optionValue")!=null))
						switch (Data.getString("optionValue")) {
						case "140m²及以上":
							areatent = "140m²及以上";
							atent1.setChecked(false);
							atent2.setChecked(false);
							atent3.setChecked(false);
							atent4.setChecked(true);
							break;
						case "80m²":
							areatent = "80m²";
							atent1.setChecked(true);
							atent2.setChecked(false);
							atent3.setChecked(false);
							atent4.setChecked(false);
							break;
						case "100m²":
							areatent = "100m²";
							atent1.setChecked(false);
							atent2.setChecked(true);
							atent3.setChecked(false);
							atent4.setChecked(false);
							break;
						case "120m²":
							areatent = "120m²";
							atent1.setChecked(false);
							atent2.setChecked(false);
							atent3.setChecked(true);
							atent4.setChecked(false);
							break;
						default:
							break;
						}
				}
			}

		}
		/**
		 * 输入满11位时显示全号/半号切换，显示全号时同时更新全号和半号
		 */
		customerTel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// While the full number is shown, fullTel is what the field holds, valid or not.
				if(visial)
					fullTel=s.toString();
				// The toggle appears only when the text is exactly 11 characters long; typing a
				// tenth or twelfth character hides it again.
				if((!TextUtils.isEmpty(s.toString()))&&(s.toString().length()==11)){
					// In half mode the field holds the masked text, so validation is skipped and
					// the toggle stays visible; with visial true, an invalid 11-character number
					// only shows a toast and leaves the toggle as it was.
					if(!Validator.isMobile(s.toString())&&visial){
						toast("手机号码不正确,请重新输入");
					}else{
						visibleRel.setVisibility(View.VISIBLE);
						// halfTel is rebuilt only from a number shown in full, so switching to
						// half mode always masks the latest typed number.
						if(visial){
							fullTel=s.toString();
							halfTel =  fullTel.substring(0, 3)+"****"+fullTel.substring(7);
						}
					}
				}else{
					visibleRel.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Switches the phone display between full and masked form. visial is set before setText
	 * because setText runs the watcher, and in half mode the watcher must not copy the masked text
	 * into fullTel.
	 */
	private void setVisal(boolean visible){
		if(visible){
			visial = true;
			allNum.setBackgroundResource(R.drawable.manclick);
			halfNum.setBackgroundResource(R.drawable.womanunclick);
			allNum.setTextColor(getResources().getColor(R.color.white));
			halfNum.setTextColor(getResources().getColor(R.color.skyblue));
			customerTel.setText(fullTel);
			customerTel.setEnabled(true);
			customerTel.setFocusableInTouchMode(true);
		}else{
			visial = false;
			halfNum.setBackgroundResource(R.drawable.womanclick);
			allNum.setBackgroundResource(R.drawable.manunclick);
			halfNum.setTextColor(getResources().getColor(R.color.white));
			allNum.setTextColor(getResources().getColor(R.color.skyblue));
			customerTel.setText(halfTel);
			customerTel.setEnabled(false);
			customerTel.setFocusableInTouchMode(false);
		}
	}
	/**
	 * Installs every click and selection listener; all of them read or write the shared fields
	 * that init set up.
	 */
	private void onClick(){
		
		// Requires the user status PASS, then validates fullTel rather than the field text, so a
		// masked display still passes when the stored number is valid. The chosen projects come
		// back through onActivityResult under request code 111.
		rcmdProjectRel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(myApplication.getUserStatu().equals("PASS")) {
					if (TextUtils.isEmpty(customerTel.getText().toString())) {
						toast("电话不能为空");
						fastFollow.setEnabled(true);
					} else {
						if (Validator.isMobile(fullTel) && fullTel.length() == 11) {
							Bundle bundle = new Bundle();
							bundle.putInt("activeCount", 5);
							bundle.putString("phoneNo", fullTel);
							bundle.putBoolean("FromAdd", true);
							startActivityForResult(AddRcmdProjectActivity.class, bundle, 111);
						} else {
							toast("电话号码不正确");
							fastFollow.setEnabled(true);
						}
					}
				}else {
					toast("您的用户尚未认证，无法进行该操作");
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// Both area rows open the same picker; the type passed to getCity decides which text
		// receives the selection.
		liveAreaLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TYPE = LIVE;
				getCity(LIVE);
			}
		});
		intentAreaLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TYPE= TENT;
				getCity(TENT);
			}
		});
		gentlemen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sex=1;
				gentlemen.setBackgroundResource(R.drawable.manclick);
				lady.setBackgroundResource(R.drawable.womanunclick);
				gentlemen.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.white));
				lady.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.skyblue));
			}
		});
		lady.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sex=0;
				lady.setBackgroundResource(R.drawable.womanclick);
				gentlemen.setBackgroundResource(R.drawable.manunclick);
				lady.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.white));
				gentlemen.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.skyblue));
			}
		});
		// Same effect as setVisal(true): shows fullTel and makes the field editable; the watcher
		// then assigns fullTel the value it already holds.
		allNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				visial = true;
				allNum.setBackgroundResource(R.drawable.manclick);
				halfNum.setBackgroundResource(R.drawable.womanunclick);
				allNum.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.white));
				halfNum.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.skyblue));
				customerTel.setText(fullTel);
				customerTel.setEnabled(true);
				customerTel.setFocusableInTouchMode(true);
			}
		});
		// Same effect as setVisal(false); visial turns false before setText, so the masked text
		// does not overwrite fullTel.
		halfNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				visial = false;
				halfNum.setBackgroundResource(R.drawable.womanclick);
				allNum.setBackgroundResource(R.drawable.manunclick);
				halfNum.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.white));
				allNum.setTextColor(AddBuilderActivity.this.getResources().getColor(R.color.skyblue));
				customerTel.setText(halfTel);
				customerTel.setEnabled(false);
				customerTel.setFocusableInTouchMode(false);
			}
		});
		//客户等级选择监听
		CustomerLevel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Any other id leaves level unchanged, for example when the group is cleared and
				// reports no selection.
				if(arg1==R.id.level1){
					level = "A";
				}else if(arg1==R.id.level2){
					level = "B";
				}else if(arg1==R.id.level3){
					level = "C";
				}else if(arg1==R.id.level4){
					level = "D";
				}
			}
		});
		BuyAim.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.aim1){
					aim = "投资";
				}else if(checkedId == R.id.aim2){
					aim = "自住";
				}else if(checkedId == R.id.aim3){
					aim = "无所谓";
				}
			}
		});
		priceIntent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.tent1){
					pricetent = "100万";
				}else if(checkedId == R.id.tent2){
					pricetent = "200万";
				}else if(checkedId == R.id.tent3){
					pricetent = "300万";
				}else if(checkedId == R.id.tent4){
					pricetent = "400万及以上";
				}
			}
		});
		productintent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.ptent1){
					productent = "普通住宅";
				}else if(checkedId == R.id.ptent2){
					productent = "别墅";
				}else if(checkedId == R.id.ptent3){
					productent = "公寓";
				}else if(checkedId == R.id.ptent4){
					productent = "商铺";
				}
			}
		});
		areaintent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.atent1){
					areatent = "80m²";
				}else if(checkedId == R.id.atent2){
					areatent = "100m²";
				}else if(checkedId == R.id.atent3){
					areatent = "120m²";
				}else if(checkedId == R.id.atent4){
					areatent = "140m²及以上";
				}
			}
		});
		// Submits the form. The button is disabled first so repeated taps cannot send twice, and
		// every failing branch below enables it again. Checks run in a fixed order: name present,
		// name Chinese, phone field non-empty, fullTel a valid 11-digit mobile number, live area
		// chosen, intent area chosen.
		fastFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fastFollow.setEnabled(false);
				System.out.println("FULLNUM:"+fullTel+"\nHALFNUM:"+halfTel+"\nVISIBLE:"+visial);
				if (TextUtils.isEmpty(customerName.getText().toString())) {
					toast("姓名不能为空");
					fastFollow.setEnabled(true);
				} else if (!Validator.isChine(customerName.getText().toString())) {
					toast("姓名必须为中文");
					fastFollow.setEnabled(true);
				} else {
					if (TextUtils.isEmpty(customerTel.getText().toString())) {
						toast("电话不能为空");
						fastFollow.setEnabled(true);
					} else {
						if (Validator.isMobile(fullTel)&&fullTel.length()==11) {
							// 请选择地区 is the placeholder shown before a region has been picked, so
							// it counts as no selection, just like an empty text.
							if (liveAreaText.getText().toString().equals("请选择地区")||TextUtils.isEmpty(liveAreaText.getText().toString())) {
								toast("请先选择居住地区");
								fastFollow.setEnabled(true);
							} else {
								if (intentAreaText.getText().toString().equals("请选择地区") || TextUtils.isEmpty(intentAreaText.getText().toString())){
									toast("请先选择意向地区");
									fastFollow.setEnabled(true);
								} else {
									// Builds the seven options in a fixed order under the same
									// names init reads back, so a saved customer can be edited
									// again.
									optionArray = new JSONArray();
									optionObject = new JSONObject();
									optionObject.put("optionName","居住区域");
									optionObject.put("optionValue",  liveAreaText.getText().toString());
									optionArray.add(optionObject);
									optionObject = new JSONObject();
									optionObject.put("optionName", "意向区域");
									optionObject.put("optionValue", intentAreaText.getText().toString());
									optionArray.add(optionObject);
									optionObject = new JSONObject();
									optionObject.put("optionName", "客户等级");
									optionObject.put("optionValue", level);
									optionArray.add(optionObject);
									optionObject = new JSONObject();
									optionObject.put("optionName", "购房目的");
									optionObject.put("optionValue", aim);
									optionArray.add(optionObject);
									optionObject = new JSONObject();
									optionObject.put("optionName", "总价意向");
									optionObject.put("optionValue", pricetent);
									optionArray.add(optionObject);
									optionObject = new JSONObject();
									optionObject.put("optionName", "产品意向");
									optionObject.put("optionValue", productent);
									optionArray.add(optionObject);
									optionObject = new JSONObject();
									optionObject.put("optionName", "面积意向");
									optionObject.put("optionValue", areatent);
									optionArray.add(optionObject);
									// A new client is made for every submit and carries the access
									// token as a Bearer Authorization header.
									AsyncHttpClient client = new AsyncHttpClient();
									client.addHeader("Authorization","Bearer " + myApplication.getAccessToken().getAccessToken());
									String url = AddBuilderActivity.this.getResources().getString(R.string.saveCustomer);
									RequestParams requestParams = new RequestParams();
									requestParams.put("customerName",customerName.getText().toString());
									if(projectIds!=null&&projectIds.length()!=0){
										requestParams.put("projectIds",projectIds);
									}
									System.out.println("推薦項目："+projectIds);
									requestParams.put("gender", sex);
									requestParams.put("phoneNo",fullTel);
									requestParams.put("remark",remark.getText().toString());
									requestParams.put("Items",optionArray.toJSONString());
									// visible records the display mode at submit time: 1 for the
									// full number, 0 for the masked one.
									if(visial){
										requestParams.put("visible", 1);
									}else{
										requestParams.put("visible", 0);
									}
									// id is added only in edit mode, using the same bianji test as
									// init.
									if((bundle!=null&&(bundle.getBoolean("bianji", false))))
										requestParams.put("id", customerId);
									client.post(url,requestParams, new AsyncHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
											JSONObject jsonObject = JSON.parseObject(new String(responseBody));
											// On success an edit returns result code 996 to the
											// caller, while a new customer is announced through
											// EventBus; both then close the page.
											if (jsonObject.getString("result").equals("success")) {
												toast(jsonObject.getString("msg"));
														if((bundle!=null&&(bundle.getBoolean("bianji", false)))){
															AddBuilderActivity.this.setResult(996);
															onBackPressed();
														}else{
															//发射通知将添加的新客户显示列表
															EventBus.getDefault().post(new SendEvents("addBuilder",144));
															onBackPressed();
														}
											} else {

												toast("添加客户信息失败: "+jsonObject.getString("msg"));
												fastFollow.setEnabled(true);
											}
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
											// A 401 clears the saved password and starts
											// LoginActivity as a new task that clears the existing
											// one, so the submit button is not enabled again; any
											// other failure re-enables it.
											if(statusCode==401){
												toast("连接已失效，请重新登录");
												SharedPreferences.Editor editor = sp.edit();
												editor.putString("passWord",null);
												editor.commit();
												Intent intent = new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
											}else{
												toast("网络异常");
												fastFollow.setEnabled(true);
											}
										}
									});
								}
							}
						} else {
							toast("电话号码不正确");
							fastFollow.setEnabled(true);
						}
					}
				}
			}
		});
	}

	/**
	 * 加载省市区数据并弹出地区选择器
	 */
	private void getCity(int type) {
		// Makes a new picker on every call, then loads the region lists on a background thread
		// only while they are still missing. Because this method runs on the main thread, the
		// handler cannot show the picker before it returns, so the title and listener set after
		// start() are already in place when the picker appears.
		pvOptions = new OptionsPickerView<RegionInfo>(this);
		new Thread(new Runnable(){
			@Override
			public void run() {
				System.out.println(System.currentTimeMillis());
				// cityList and districtList are created with the class, so in practice only a null
				// provinceList starts a load.
				if (provinceList == null || cityList == null || districtList == null) {
					provinceList = (ArrayList<RegionInfo>) RegionDAO.getProvencesOrCity(1);
					for (RegionInfo regionInfo : provinceList) {
						cityList.add((ArrayList<RegionInfo>) RegionDAO.getProvencesOrCityOnParent(regionInfo.getId()));
					}
					for (ArrayList<RegionInfo> list : cityList) {
						ArrayList<ArrayList<RegionInfo>> cityDistricts = new ArrayList<ArrayList<RegionInfo>>();
						for (RegionInfo city : list) {
							cityDistricts.add((ArrayList<RegionInfo>) RegionDAO.getProvencesOrCityOnParent(city.getId()));
						}
						districtList.add(cityDistricts);
					}
					// Both branches send the same message; only its arrival matters.
					AddBuilderActivity.this.handler.sendEmptyMessage(0x123);
				} else {
					AddBuilderActivity.this.handler.sendEmptyMessage(0x123);
				}
			}
		}).start();
		
		pvOptions.setTitle("选择城市");
		pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				//返回的分别是三个级别的选中位置
				String tx;
				// Builds "province city district" joined by single spaces. If the district lookup
				// throws, for example when the chosen city has no district entry, the text falls
				// back to "province city".
				try {
					tx = provinceList.get(options1).getPickerViewText()
							+ " " + cityList.get(options1).get(option2).getPickerViewText()
							+ " " + districtList.get(options1).get(option2).get(options3).getPickerViewText();
				} catch (Exception e) {
					tx = provinceList.get(options1).getPickerViewText()
							+ " " + cityList.get(options1).get(option2).getPickerViewText() ;
				}

				// type is the captured parameter, not the TYPE field, so each picker writes to the
				// row that opened it.
				if(type==LIVE)
					liveAreaText.setText(tx);
				else if(type == TENT)
					intentAreaText.setText(tx);
			}
		});
		// Neither area row takes a tap until the handler has shown this picker.
		liveAreaLinear.setClickable(false);
		intentAreaLinear.setClickable(false);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==111) {
			if (resultCode==121) {
				projectIds= data.getExtras().getString("projectIds");
				showAdapter = new showRcdProjectAdapter(JSON.parseArray(data.getExtras().getString("pjtArray")), myApplication);
				addpjctList.setAdapter(showAdapter);
				// The list's height is recomputed after each new adapter so that every returned
				// project is shown.
				setListViewHeightBasedOnChildren(addpjctList);
			}
		}
	}
	/**
	 * Sets the list's height to the sum of every row's measured height plus one divider between
	 * each pair of rows; for example, three 120-pixel rows with 2-pixel dividers give 360 + 2 × 2
	 * = 364. A list without an adapter is left unchanged.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A measure spec of 0 means unspecified, so each row reports its natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}


	/**
	 * Lists the recommended projects returned from AddRcmdProjectActivity, one row each, showing
	 * projectName and totalBonus when they are present. getItem and getItemId return fixed values,
	 * so rows are read only through getView.
	 */
	class showRcdProjectAdapter extends BaseAdapter {
		private JSONArray jsonArray;
		private MyApplication myApplication;


		public showRcdProjectAdapter(JSONArray jsonArray, MyApplication myApplication) {
			this.jsonArray = jsonArray;
			this.myApplication = myApplication;
		}

		@Override
		public int getCount() {
			// A null array yields zero rows.
			return jsonArray != null ? jsonArray.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused as it is; a new one is inflated with the application
			// context.
			if (convertView == null) {
				view = View.inflate(myApplication, R.layout.item_show_recommandprjct, null);
			}
			JSONObject jsonObj = jsonArray.getJSONObject(position);
			System.out.println("推荐项目（添加客户）："+jsonObj);
			TextView pjtname = (TextView) view.findViewById(R.id.pjtname);
			TextView money = (TextView) view.findViewById(R.id.money);
			TextView statusText = (TextView) view.findViewById(R.id.status);
			if (jsonObj.getString("projectName") != null)
				pjtname.setText(jsonObj.getString("projectName"));
			if (jsonObj.getString("totalBonus") != null)
				money.setText(jsonObj.getString("totalBonus"));



			return view;
		}
	}

}
