/*
 * Lets a staff member register an incoming parcel for a resident of their community. The courier
 * company and tracking number arrive as intent extras. Each step is chained through message codes
 * sent to the handler. The community comes from the cached "workcomm" entry or from a
 * queryEstateEmp request, and code 10053 then loads that community's towers and houses. The user
 * picks a tower and then a house in single-choice dialogs, and confirming fetches the house's
 * members. The member list goes to SelectHouseMemberActivity, and the member index it returns
 * triggers the empExpIn registration. Network calls run on plain threads that write shared fields
 * (towers, towerNoList, memberArray, commName, commCode, workcomm) before posting a code. The
 * handler then reads those fields on the main thread.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.ExpressCompany;
import com.hp.android.tanggang.common.House;
import com.hp.android.tanggang.common.Tower;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminExpressOrderIdInfoActivity extends BaseActivity {
    private EditText unit1Edit;
    private EditText unit2Edit;
    private String unit1;
    private String unit2;
    /**
     * Written by transferHouseMap on a background thread and read by the dialogs on the main
     * thread. The list is never changed in place; only its reference is replaced, and volatile
     * makes the new reference visible to the main thread.
     */
    private volatile java.util.List<Tower> towers=new ArrayList<Tower>();
    private volatile java.util.List<String> towerNoList=new ArrayList<String>();//楼号列表
    /**
     * Built when a tower is confirmed, in the same order as that tower's houses list, so
     * houseSelectIdx indexes both.
     */
    private String[] houseNoList;//房号列表
    /**
     * -1 means nothing is chosen. It is passed as the dialog's checked item, where -1 leaves no
     * row pre-checked.
     */
    private int towerSelectIdx;//选中的楼号下标
    private int houseSelectIdx;//选中的房号下标
    /**
     * Gates the house dialog, because houseNoList is still null until a tower has been confirmed
     * once.
     */
    private boolean isTowerSelected;//是否已经选中楼号
    private ExpressCompany company;//快递公司
    private String orderid;//快递单号
    private TextView communityText;
    private RelativeLayout unit1Field;
    private RelativeLayout unit2Field;
    /**
     * Holds the whole queryEstateEmp response object. Code 10053 writes it to storage under
     * "workcomm" as text.
     */
    private JSONObject workcomm;//当前员工的信息
    private String commCode;//小区编号
    private String customerId;//员工自己的id
    private String commName;
    /**
     * Set by queryHouseMember before code 10026 is posted. It is read by that case and by
     * empExpressInfo, using the index returned from the member picker.
     */
    private JSONArray memberArray;
    /**
     * Request code for the member picker; onActivityResult uses it to tell that result apart.
     */
    private final int SELECTHOUSEMEMBER=0X03E8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_expressorder_info);
        SdyApplication.getInstance().addProcedureActivity(this);
        // Both extras must be present: without extras getExtras() returns null and this line
        // throws. company is dereferenced later for expCorpCode.
        company=(ExpressCompany)getIntent().getExtras().getSerializable("company");
        orderid=getIntent().getExtras().getString("orderid");
        initUI();
    }

    private void initUI(){
        // Start with no tower or house chosen; the tower and house fields stay unclickable until
        // the house map has loaded.
        towerSelectIdx = -1;
        houseSelectIdx = -1;
        isTowerSelected = false;
        unit1Edit = (EditText)findViewById(R.id.input_room1);
        unit2Edit = (EditText)findViewById(R.id.input_room2);
        TextView orderidText=(TextView)findViewById(R.id.orderid);
        orderidText.setText(orderid);
        communityText=(TextView)findViewById(R.id.cell_name);
        unit1Field=(RelativeLayout)findViewById(R.id.unit1);
        unit2Field=(RelativeLayout)findViewById(R.id.unit2);
        unit1Field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is rebuilt on every click from the current towerNoList, so a reloaded
                // map shows up the next time it opens.
                new AlertDialog.Builder(AdminExpressOrderIdInfoActivity.this)
                        .setTitle("请选择")
                        .setIcon(R.drawable.ic_launcher)
                        .setSingleChoiceItems(towerNoList.toArray(new String[towerNoList.size()]), towerSelectIdx, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checked row is read when 确定 is pressed.
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // getCheckedItemPosition gives -1 when no row is checked. In that
                                // case the rest of this block is skipped, so the house list and
                                // field texts stay as they were.
                                towerSelectIdx = ((AlertDialog) arg0).getListView().getCheckedItemPosition();
                                if(towerSelectIdx != -1){
                                    isTowerSelected = true;
                                    // Labels are built in house order. For example, houseNo "302"
                                    // with unitNo "2" gives "2单元 302室", and an empty unitNo gives
                                    // just "302室".
                                    java.util.List<House> tmp = towers.get(towerSelectIdx).houses;
                                    houseNoList = new String[tmp.size()];
                                    for(int i = 0; i< houseNoList.length; i++){
                                        String houseNoStr = tmp.get(i).houseNo + "室";
                                        if(!TextUtils.isEmpty(tmp.get(i).unitNo)){
                                            houseNoStr = tmp.get(i).unitNo + "单元 " + houseNoStr;
                                        }
                                        houseNoList[i] = houseNoStr;
                                    }
                                    // The old house index pointed into the previous tower's list,
                                    // so the house choice and its text are cleared.
                                    houseSelectIdx = -1;
                                    unit1Edit.setText(towerNoList.get(towerSelectIdx));
                                    unit2Edit.setText("");
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        unit2Field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps are ignored until a tower has been confirmed.
                if(isTowerSelected){
                    new AlertDialog.Builder(AdminExpressOrderIdInfoActivity.this)
                            .setTitle("请选择")
                            .setIcon(R.drawable.ic_launcher)
                            .setSingleChoiceItems(houseNoList, houseSelectIdx, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The checked row is read when 确定 is pressed.
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // As with the tower dialog, pressing OK with no row checked
                                    // stores -1 and leaves the house text unchanged.
                                    houseSelectIdx = ((AlertDialog) arg0).getListView().getCheckedItemPosition();
                                    if(houseSelectIdx != -1){
                                        unit2Edit.setText(houseNoList[houseSelectIdx]);
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });
        // Both pickers stay disabled until code 10016 reports that the house map has been loaded.
        unit1Field.setClickable(false);
        unit2Field.setClickable(false);
        ImageView confirm = (ImageView)findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                unit1 = unit1Edit.getEditableText().toString();
                unit2 = unit2Edit.getEditableText().toString();
                // Only the field texts are checked here. queryHouseMember then relies on
                // towerSelectIdx and houseSelectIdx still pointing at valid entries.
                if(StringUtils.isEmpty(unit1)||StringUtils.isEmpty(unit2)){
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this, "请先选择地址信息", Toast.LENGTH_SHORT).show();
                }else{
                    queryHouseMember();
                }
            }
        });
        ImageView backArrow=(ImageView)findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Reads the stored "userInfo" JSON. On a parse failure customerId keeps its earlier value, and
     * org.json's put drops the key when that value is null.
     */
    private void getUserInfo(){
        String userinfo = InformationUtil.getCommonStorageData(AdminExpressOrderIdInfoActivity.this, "userInfo");
        try {
            customerId = new JSONObject(userinfo)
                    .getJSONObject("customer").getString("customerId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据当前工作人员Id获取他的工作小区
     */
    private void queryWorkingComm(){
        // Result codes posted: 10001 means the network failed or the reply was not JSON, 10002
        // carries the server's errorMsg, 10054 means the employee record is empty, and 10053 means
        // success.
        new Thread(){
            public void run() {
                getUserInfo();
                JSONObject json = new JSONObject();
                try {
                    json.put("customerId", customerId);
                    String response = HttpUtil.prePostWithSign(AdminExpressOrderIdInfoActivity.this, "/api/platform.proc?",
                            "queryEstateEmp", json.toString(),  handler, true);
                    // An empty reply or the literal "error" is treated as a network failure.
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
                        handler.sendEmptyMessage(10001);
                    }else{
                        JSONObject json1 = new JSONObject(response);
                        String errCode = json1.getString("errorCode");
                        // "00000000" is the only errorCode treated as success; any other code
                        // shows the server's message.
                        if(!StringUtils.equals("00000000", errCode)){
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        }else{
                            JSONObject emp = json1.getJSONObject("estateEmp");
                            // getJSONObject throws when the key is missing, which ends in code
                            // 10001. Only an empty object reaches code 10054.
                            if(emp==null||emp.length()==0){
                                handler.sendEmptyMessage(10054);
                                return;
                            }
                            // workcomm must be set before code 10053 is posted, because that case
                            // serializes it into storage.
                            workcomm=json1;
                            commName = json1.getString("commName");
                            commCode=emp.getString("commCode");
                            handler.sendEmptyMessage(10053);
                        }
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            };

        }.start();
    }

    /**
     * 根据小区编号获取该小区的楼号和户号信息
     * @param cCode  小区编号
     */
    private void queryHouseByCOMM(final String cCode){
        // Posts code 10015 when the map is empty and 10016 once towers and towerNoList have been
        // replaced, which enables the pickers.
        new Thread(){
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("commCode", cCode);
                    String response = HttpUtil.prePostWithSign(AdminExpressOrderIdInfoActivity.this, "/api/platform.proc?",
                            "queryHouseByComm", json.toString(),  handler, true);
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
                        handler.sendEmptyMessage(10001);
                    }else{
                        JSONObject json1 = new JSONObject(response);
                        String errCode = json1.getString("errorCode");
                        if(!StringUtils.equals("00000000", errCode)){
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        }else{
                            JSONObject houseMap=json1.getJSONObject("houseMap");
                            if(houseMap==null||houseMap.length()==0){
                                handler.sendEmptyMessage(10015);
                                return;
                            }
                            // The map is converted on this background thread; the main thread only
                            // sees the finished lists after the reference swap.
                            transferHouseMap(houseMap);
                            handler.sendEmptyMessage(10016);
                        }
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            };

        }.start();
    }

    /**
     * 根据楼号户号获取住户成员列表
     */
    private void queryHouseMember(){
        // Posts code 10027 when the house has no members and 10026 after memberArray is set, which
        // opens the picker.
        new Thread(){
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    // Resolves the house through the two dialog indexes. For example, tower 0 and
                    // house 2 sends towers.get(0).houses.get(2).houseCode.
                    json.put("houseCode", towers.get(towerSelectIdx).houses.get(houseSelectIdx).houseCode);
                    String response = HttpUtil.prePostWithSign(AdminExpressOrderIdInfoActivity.this, "/api/platform.proc?",
                            "queryHouseMemberByHouseCode", json.toString(),  handler, true);
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
                        handler.sendEmptyMessage(10001);
                    }else{
                        JSONObject json1 = new JSONObject(response);
                        String errCode = json1.getString("errorCode");
                        if(!StringUtils.equals("00000000", errCode)){
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        }else{
                            JSONArray list=json1.getJSONArray("memberList");
                            if(list==null||list.length()==0){
                                handler.sendEmptyMessage(10027);
                                return;
                            }
                            // Stored before the message is posted, so the handler and the later
                            // registration read this list.
                            memberArray=list;
                            handler.sendEmptyMessage(10026);
                        }
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            };
        }.start();
    }

    /**
     * Runs on every resume, including the return from the member picker. A cached community skips
     * the network query but still goes through code 10053, which reloads the house map.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String comm=InformationUtil.getCommonStorageData(this,"workcomm");
        // With no cached community the server is asked; the success path caches the response under
        // "workcomm" for later resumes.
        if(StringUtils.isEmpty(comm)){queryWorkingComm();
        }else{
            try {
                workcomm=new JSONObject(comm);
                JSONObject emp = workcomm.getJSONObject("estateEmp");
                // As in queryWorkingComm, a missing "estateEmp" key throws, so only an empty
                // object reaches code 10054.
                if(emp==null||emp.length()==0){
                    handler.sendEmptyMessage(10054);
                    return;
                }
                commName = workcomm.getString("commName");
                commCode = emp.getString("commCode");
                handler.sendEmptyMessage(10053);
            } catch (JSONException e) {
                // A malformed cache entry is only logged: no query is made and the pickers stay
                // disabled.
                e.printStackTrace();
            }

        }
    }

    /**
     * 转换楼号户号表
     * @param houseMap 楼号户号map
     * @throws JsonSyntaxException
     * @throws JSONException
     */
    private void transferHouseMap(JSONObject houseMap) throws JsonSyntaxException, JSONException{
        // The keys of houseMap are tower numbers and each value is a JSON array of houses. For
        // example, {"1":[…],"2":[…]} gives towers[0].towerNo "1" and towerNoList[0] "1".
        Gson gson=new Gson();
        // Both lists are built fresh and filled in the same order. A dialog index into
        // towerNoList therefore also addresses towers.
        java.util.List<String> newTowerNoList = new ArrayList<String>();
        java.util.List<Tower> newTowers = new ArrayList<Tower>();
        // A TypeToken keeps the generic element type, so Gson builds House objects rather than
        // untyped maps.
        Type listType=new TypeToken<java.util.List<House>>(){}.getType();
        Tower tower;
        for(Iterator it=houseMap.keys();it.hasNext();){
            tower=new Tower();
            tower.towerNo=it.next().toString();
            // getJSONArray throws JSONException when a tower's value is not an array, and that
            // reaches the caller's 10001 path.
            tower.houses=gson.fromJson(houseMap.getJSONArray(tower.towerNo).toString(), listType);
            newTowers.add(tower);
            newTowerNoList.add(tower.towerNo);
        }
        // Both lists are assigned only after they are fully built. The existing selection indexes
        // are not reset here, though they now point into the new lists.
        towers = newTowers;
        towerNoList = newTowerNoList;
    }

    /**
     * 代收快递
     * @param idx 被选中的住户成员下标
     */
    private void empExpressInfo(final int idx) {
        // Combines the chosen house, the picked member, the tracking number and the company code
        // into one empExpIn request. Success posts code 10028.
        new Thread(){

            public void run() {
                JSONObject json = new JSONObject();
                try {
                    // Uses the same tower and house indexes as queryHouseMember. idx indexes
                    // memberArray as returned by the picker.
                    House house=towers.get(towerSelectIdx).houses.get(houseSelectIdx);
                    JSONObject member=memberArray.getJSONObject(idx);
                    json.put("commCode", house.commCode);
                    json.put("towerNo", house.towerNo);
                    json.put("buildingNo", house.buildingNo);
                    json.put("floorNo", house.floorNo);
                    json.put("houseNo", house.houseNo);
                    // Example: commName "A", towerNo "3" and houseNo "502" give "A3号502室".
                    json.put("addressLine", new StringBuilder(String.valueOf(commName)).append(house.towerNo)
                            .append("号").append(house.houseNo).append("室").toString());
                    json.put("customerId", member.getString("customerId"));
                    json.put("customerName", member.getString("customerName"));
                    json.put("smsMobileNo", member.getString("smsMobileNo"));
                    json.put("expNo", orderid);
                    json.put("companyNo", company.expCorpCode);
                    String response = HttpUtil.prePostWithSign(AdminExpressOrderIdInfoActivity.this, "/api/platform.proc?",
                            "empExpIn", json.toString(),  handler, true);
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
                        handler.sendEmptyMessage(10001);
                    }else{
                        JSONObject json1 = new JSONObject(response);
                        String errCode = json1.getString("errorCode");
                        if(!StringUtils.equals("00000000", errCode)){
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        }else{
                            handler.sendEmptyMessage(10028);
                        }
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }

            };

        }.start();
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there.
     * The worker threads reach the views only through these codes.
     */
    private Handler handler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 10054:
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this,
                            "您还不是任何一个小区的物业工作人员,不能代收快递", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 10053:
                    // Shows the community name and caches workcomm under "workcomm". It then
                    // starts the house-map request, so this case always leads on to code 10015,
                    // 10016 or 10001.
                    communityText.setText(commName);
                    Data[] datas={
                        new Data("workcomm", workcomm.toString())
                    };
                    InformationUtil.setCommonStorageData(AdminExpressOrderIdInfoActivity.this, datas);
                    queryHouseByCOMM(commCode);
                    break;
                case 10016:
                    // The house map is loaded, so both pickers can now open their dialogs.
                    unit1Field.setClickable(true);
                    unit2Field.setClickable(true);
                    break;
                case 10015:
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this, "该小区下没有楼号及房号信息", Toast.LENGTH_SHORT).show();
                    break;
                case 10027:
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this, "该房号下暂时没有住户,无法代收快递", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    // msg.obj is the server's errorMsg text set by the worker thread.
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 10001:
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10026:
                    // Hands the member list to the picker as JSON text; its reply arrives in
                    // onActivityResult with SELECTHOUSEMEMBER.
                    Intent i=new Intent(AdminExpressOrderIdInfoActivity.this,SelectHouseMemberActivity.class);
                    i.putExtra("houseMember", memberArray.toString());
                    startActivityForResult(i, SELECTHOUSEMEMBER);
                    break;
                case 10028:
                    Toast.makeText(AdminExpressOrderIdInfoActivity.this, "代收快递成功", Toast.LENGTH_SHORT).show();
                    // With FLAG_ACTIVITY_CLEAR_TOP, an AdminInExpressActivity already in the task
                    // has the activities above it closed. This screen then finishes as well.
                    Intent intent=new Intent(AdminExpressOrderIdInfoActivity.this,AdminInExpressActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                // Codes 10100 and 10101 show and dismiss pd, a field not declared in this class.
                // The handler is passed to each HttpUtil call.
                case 10100:
                    if (pd != null && !pd.isShowing()) {
                        pd.show();
                    }
                    break;
                case 10101:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 100 starts the registration; cancelling or any other code does nothing.
        // selectIdx indexes memberArray.
        if(SELECTHOUSEMEMBER==requestCode){
            if(100==resultCode){
                int idx=data.getExtras().getInt("selectIdx");
                empExpressInfo(idx);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
