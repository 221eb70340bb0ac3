/*
 * Lets the user pick an express company from a single-choice list and passes it to the next
 * sending step, and also wires the bottom tab bar. On each resume the company list comes from
 * local storage under "outcompanyList" or, when that is empty, from a server call on a background
 * thread, which then caches the JSON array for later resumes. The worker thread reaches the UI
 * only through the handler, whose message codes drive error toasts, the progress dialog and the
 * list rebuild in setList. state_list holds selection flags parallel to companyList, and confirm
 * sends the selected company to SendExpressSecondActivity.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.OutExpressCompany;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendExpressFirstActivity extends BaseActivity {
    private ImageView sendexpress_img;
    private TextView sendexpress_text;
    private RelativeLayout myexpress_field,query_field;
    private HobbyAdapter adapter;
    private ListView listview;
    /**
     * One flag per entry of companyList, in the same order. It stays null until setList first
     * runs, which the confirm handler checks.
     */
    private boolean[] state_list;
    private ArrayList<OutExpressCompany> companyList=new ArrayList<OutExpressCompany>();
    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper and handleMessage runs there. This is how queryExpressComp's worker
     * thread gets toasts and list updates onto the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10001:
                    Toast.makeText(SendExpressFirstActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    // 10002 carries the server's errorMsg text in msg.obj.
                    Toast.makeText(SendExpressFirstActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 10100:
                    // The isShowing checks keep a repeated 10100 from showing pd twice and a
                    // repeated 10101 from dismissing a hidden dialog.
                    if(pd!=null&&!pd.isShowing()){
                        pd.show();
                    }
                    break;
                case 10101:
                    if(pd!=null&&pd.isShowing()){
                        pd.dismiss();
                    }
                    break;
                case 10025:
                    // 10025 is sent only after companyList has been filled, either from the cache
                    // or from the server.
                    setList();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendexpress_first);
        initUI();
        setBottomBar();
    }

    private void initUI() {
        sendexpress_img=(ImageView) findViewById(R.id.send_img);
        sendexpress_text=(TextView) findViewById(R.id.send_express_text);

        myexpress_field=(RelativeLayout) findViewById(R.id.myexpress_field);
        query_field=(RelativeLayout)findViewById(R.id.query_field);
        ImageView confirm = (ImageView) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int number=0;
                boolean havevalue=false;
                // Before the list has loaded, a tap does nothing. With an empty list it also does
                // nothing, without a toast. Otherwise the index of the first set flag is also the
                // company's index, because setList builds the flags in companyList order.
                if(state_list!=null&&state_list.length>0) {
                    for (int i = 0; i < state_list.length; i++) {
                        if (state_list[i]) {
                            number = i;
                            havevalue=true;
                            break;
                        }
                    }
                    if(havevalue) {
                        Intent i=new Intent(SendExpressFirstActivity.this,SendExpressSecondActivity.class);
                        // The company goes to the next screen as a Serializable extra under
                        // "company".
                        i.putExtra("company",(Serializable) companyList.get(number));
                        startActivity(i);
                    }else{
                        Toast.makeText(SendExpressFirstActivity.this, "请先选择一个快递公司", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        listview = (ListView) findViewById(R.id.listView1);
        adapter = new HobbyAdapter(this);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                for (int i = 0; i < state_list.length; i++) {
                    if (i == arg2) {
                        state_list[i] = true;
                    } else {
                        state_list[i] = false;
                    }
                }
                adapter.setStateDataSource(state_list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String company_list=InformationUtil.getCommonStorageData(this,"outcompanyList");
        // Use the cached company list if present, otherwise fetch it from the server
        if(StringUtils.isEmpty(company_list)){
            queryExpressComp();
        }else {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // OutExpressCompany objects rather than generic maps.
            Type listType = new TypeToken<ArrayList<OutExpressCompany>>() {
            }.getType();
            companyList = gson.fromJson(company_list, listType);
            // Routed through the handler like the network result, so setList always runs from
            // handleMessage.
            handler.sendEmptyMessage(10025);
        }
    }
    private void setBottomBar() {
        // Marks the send tab as the current one. The other two tabs open their screen with a fade
        // and finish this one, so switching tabs does not pile screens onto the back stack.
        sendexpress_img.setImageResource(R.drawable.send_express_click);
        sendexpress_text.setTextColor(getResources().getColor(R.color.bottom_text_blue));
        myexpress_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(SendExpressFirstActivity.this,MyExpressActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade,R.anim.hold);
                finish();
            }
        });
        query_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(SendExpressFirstActivity.this,ExpressQueryActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
                finish();
            }
        });
    }
    /**
     * Rebuilds the row labels and a fresh flag array from companyList, so position i maps to
     * companyList.get(i). The first company is preselected. An empty list leaves nothing selected,
     * which the length check guards. Calling setAdapter again rebinds the list to the new data.
     */
    private void setList(){
        String[] list=new String[companyList.size()];
        state_list=new boolean[list.length];
        for(int i=0;i<companyList.size();i++){
            list[i]=companyList.get(i).expName;
            state_list[i]=false;
        }
        if(state_list.length>0)
        state_list[0]=true;
        adapter.setTextDataSource(list);
        adapter.setStateDataSource(state_list);
        listview.setAdapter(adapter);
    }
    /**
     * Runs the request off the main thread. An empty or "error" reply sends 10001. A parsed
     * errorCode other than "00000000" sends 10002 with errorMsg. On success the array is parsed,
     * cached and announced with 10025. A JSONException, such as a missing key, also sends 10001.
     */
    private void queryExpressComp(){
        new Thread(){
            @Override
            public void run() {
                JSONObject jotemp = new JSONObject();
                try {
                    String reslut_str = HttpUtil.prePostWithSign(SendExpressFirstActivity.this, "/api/platform.proc?", "expOutCompanyList",
                            jotemp.toString(), handler,true);
                    if(!StringUtils.isEmpty(reslut_str)&&!StringUtils.equals("error",reslut_str)){
                        JSONObject result_json=new JSONObject(reslut_str);
                        String errorCode=result_json.getString("errorCode");
                        if(!StringUtils.equals("00000000",errorCode)){
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = result_json.getString("errorMsg");
                            handler.sendMessage(msg);
                        }else{
                            JSONArray array=result_json.getJSONArray("expExpressCompanyList");
                            Type listType = new TypeToken<List<OutExpressCompany>>() {}.getType();
                            Gson gson=new Gson();
                            companyList=(ArrayList<OutExpressCompany>)gson.fromJson(array.toString(), listType);
                            // Stores the raw array JSON under the same key that onResume reads, so
                            // later resumes skip the request.
                            Data[] datas = new Data[] {
                                    new Data("outcompanyList", array.toString()) };
                            InformationUtil.setCommonStorageData(SendExpressFirstActivity.this, datas);
                            handler.sendEmptyMessage(10025);
                        }
                    }else{
                        handler.sendEmptyMessage(10001);
                    }
                }catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key opens HomeActivity and finishes this screen instead of returning to the
        // previous one. Returning true consumes the event, and other keys get the default
        // handling.
        boolean flag=false;
        if(keyCode==KeyEvent.KEYCODE_BACK){
            Intent i=new Intent(this,HomeActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade,R.anim.hold);
            finish();
            flag=true;
        }else{
            flag=super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
