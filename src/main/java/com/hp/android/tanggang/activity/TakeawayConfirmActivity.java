/*
 * Shows the checkout screen for a takeaway cart that is split by merchant, and turns it into a
 * server order. onCreate reads saved addresses, the cart and the user id from common storage. It
 * keeps only the selected goods in act_cart, which the list adapter, the price totals and the
 * order request all index by the same position. The confirm button checks every merchant, then
 * genOrder posts the order on a worker thread. The reply comes back through handler on the UI
 * thread, which either shows an error or saves the remaining cart and opens the bill screen.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Cart;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.ReceiveAddrInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeawayConfirmActivity extends BaseActivity {
	private TextView addressText;
  private TextView totalPriceText;
  private ListView listView1;
  private  Context               ctx;
  /**
   * Request codes for the address picker and the delivery-time picker; onActivityResult tells the
   * two replies apart by these values.
   */
  private  static int            SELECTADDRESS = 300;
  private  static int            SELECTTIME    = 400;
  private  List<AddrInfo>        addrinfos = new ArrayList<AddrInfo>();
  private  List<ReceiveAddrInfo>        receiveAddrinfos = new ArrayList<ReceiveAddrInfo>();
  private  String id;
	private  AddrInfo selectedAddr;
  private  ReceiveAddrInfo selectedReceiveAddr;
  private  String address;
  /**
   * Whole saved cart, one Cart per key with its goods in g and its merchant data in m; after a
   * successful order the leftover goods are written back to storage from here.
   */
  private  HashMap<String,Cart> cart = new HashMap<String,Cart>();
  /**
   * Only the merchants with at least one selected item; a row's position here is also its index in
   * mFreight, mPack and the adapter.
   */
  private  ArrayList<Cart>   act_cart = new ArrayList<Cart>();
  private  ShoppingConfirmAdapter adapter;
  private  EditText               phoneEdit;
  private  Order order;
  /**
   * Set when an order request starts and cleared only by the failure messages, so a second tap
   * cannot send a duplicate order while one is in flight.
   */
  private boolean mOrdering = false;
  /**
   * Per-merchant freight and packing charges, filled by generateTotalPrice and read by genOrder by
   * act_cart index.
   */
  private  double[] mFreight = new double[0];
  private  double[] mPack = new double[0];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    // Each stored JSON string is decoded with Gson; the list types need a TypeToken because
    // generic types are erased at run time.
    Gson g = new Gson();
    Type listType = new TypeToken<List<AddrInfo>>(){}.getType();
    String tmp = InformationUtil.getCommonStorageData(this, "addrinfos");
    addrinfos = g.fromJson(tmp,listType);
    tmp = InformationUtil.getCommonStorageData(this, "addrinfo");
    selectedAddr = g.fromJson(tmp, AddrInfo.class);
    listType = new TypeToken<List<ReceiveAddrInfo>>(){}.getType();
    tmp = InformationUtil.getCommonStorageData(this, "receiveAddrinfos");
    receiveAddrinfos = g.fromJson(tmp, listType);
    tmp = InformationUtil.getCommonStorageData(this, "receiveAddrinfo");
    selectedReceiveAddr = g.fromJson(tmp, ReceiveAddrInfo.class);
		setContentView(R.layout.activity_takeaway_confirm);
    ctx = this;
    SdyApplication.getInstance().addTmpActivity(this);
    tmp = InformationUtil.getCommonStorageData(this, "takeaway_cart");
    listType = new TypeToken<HashMap<String, Cart>>(){}.getType();
    // With no saved cart the map stays empty, so act_cart is empty and the total shows ￥0.00.
    if(!StringUtils.isEmpty(tmp)){
      cart = g.fromJson(tmp,listType);
    }
    // Order matters: initUI writes id into the phone field and builds the adapter over act_cart,
    // and generateTotalPrice writes into totalPriceText, which initUI looks up.
    getUserInfo();
    generateActCart();
		initUI();
    generateTotalPrice();
	}	
  private void initUI(){
    addressText = (TextView) findViewById(R.id.addText);
    phoneEdit = (EditText)findViewById(R.id.editText1);
    // setReceiveAddress fills the address line only if a receive address was saved; otherwise the
    // layout's own text stays.
    phoneEdit.setText(id);
    setReceiveAddress();
    RelativeLayout addressField = (RelativeLayout)findViewById(R.id.address_field);
    RelativeLayout payBtn = (RelativeLayout)findViewById(R.id.confirmOrder);
    ImageView backArrow = (ImageView)findViewById(R.id.back_arrow);
    backArrow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        finish();
      }
    }); 
    addressField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent i = new Intent(TakeawayConfirmActivity.this, SelectReceiveAddressActivity.class);
        i.putExtra("fromShoppingOrTakeaway",true);
        startActivityForResult(i, SELECTADDRESS);
      }
    });
    totalPriceText = (TextView) findViewById(R.id.total_price_text);
    listView1 = (ListView) findViewById(R.id.listView1);
    adapter = new ShoppingConfirmAdapter();
    listView1.setAdapter(adapter);
    payBtn.setOnClickListener(new View.OnClickListener(){
      public void onClick(View arg0) {
        // The displayed address text is the only address check, so it covers both setAddress and
        // setReceiveAddress output.
        address = addressText.getText().toString();
        if(!StringUtils.isEmpty(address)){
          Calendar c = Calendar.getInstance();  
          int Hour = c.get(Calendar.HOUR_OF_DAY);
          int min = c.get(Calendar.MINUTE);
          // Current time as minutes since midnight, e.g. 21:30 gives 21*60+30 = 1290, comparable
          // with getStoreOpenTime's result.
          int x = Hour*60+min;   
          boolean canDeliver = true;
          // Stops at the first merchant that fails a check and shows one toast for it; an empty
          // act_cart passes with no checks.
          for(int i=0;i<act_cart.size();i++){
            Cart cc = act_cart.get(i);
            if(cc.m.deliverySet==null){
              Toast.makeText(TakeawayConfirmActivity.this, "商家"+cc.m.merchant.merchantName+"无法派送", Toast.LENGTH_SHORT).show();
              canDeliver = false;
              break;
            }
            // type 1 makes an unparsable closing time count as 1440, which x (at most 1439) never
            // exceeds, so such a merchant is never rejected here.
            if(x>getStoreOpenTime(cc.m.deliverySet.openEndTime, 1)){
              Toast.makeText(TakeawayConfirmActivity.this, "超出商家"+cc.m.merchant.merchantName+"的营业时间,无法派送", Toast.LENGTH_SHORT).show();
              canDeliver = false;
              break;
            }
            // m.t is the delivery time chosen in TakeawaySelectDeliveryTime and stored by
            // onActivityResult.
            if(StringUtils.isEmpty(cc.m.t)){
              Toast.makeText(TakeawayConfirmActivity.this, "还未选择商家"+cc.m.merchant.merchantName+"的货物派送时间", Toast.LENGTH_SHORT).show();
              canDeliver = false;
              break;
            }
          }
          if(canDeliver && !mOrdering) {
            mOrdering = true;
            genOrder();
          }
        }else{
          Toast.makeText(TakeawayConfirmActivity.this, "请选择收货地址", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  /**
   * Removes the goods just ordered from the saved cart, matching by the keys act_cart uses; a
   * merchant left with no goods is dropped. Assumes cart holds an entry under each ordered
   * merchant's code.
   */
  private void reGenerateCart(){
    for(int i=0;i<act_cart.size();i++){
      Cart c = act_cart.get(i);
      Iterator<String> it = c.g.keySet().iterator();
      while(it.hasNext()){
        cart.get(c.m.merchant.merchantCode).g.remove(it.next());
      }
      if(cart.get(c.m.merchant.merchantCode).g.size()==0){
        cart.remove(c.m.merchant.merchantCode);
      }
    }
  }
  /**
   * Copies only goods marked isSelected, re-keyed as goodsCode&goodsPropId, into a new Cart that
   * shares the original merchant object m; merchants with nothing selected get no entry.
   */
  private void generateActCart(){
    Iterator<String> it = cart.keySet().iterator();
    while(it.hasNext()){
      Cart c = cart.get(it.next());
      Cart newCart = new Cart();
      Iterator<String> innerIt = c.g.keySet().iterator();
      HashMap<String,GoodsInfo> item = new HashMap<String,GoodsInfo>();
      while(innerIt.hasNext()){
        GoodsInfo g = c.g.get(innerIt.next());
        if(g.isSelected)
          item.put(g.goods.goodsCode+"&"+g.goods.goodsPropId, g);
      }
      if(item.size()>0){
        newCart.g = item;
        newCart.m = c.m;
        act_cart.add(newCart);
      }
    }
  }

  /**
   * Per merchant, goods subtotal = sum of count × goodsCost and packing = sum of count ×
   * packCharge; both strings must parse as numbers.
   */
  private void generateTotalPrice(){
    double price = 0 ;
    double[] prices = new double[act_cart.size()];
    mFreight = new double[prices.length];
    mPack = new double[prices.length];
    for(int i=0;i<act_cart.size();i++){
      Cart c = act_cart.get(i);
      Iterator<String> it = c.g.keySet().iterator();
      while(it.hasNext()){
        GoodsInfo g = c.g.get(it.next());
        prices[i] += g.goods.goodsCnt*Double.parseDouble(g.goods.goodsCost);
        mPack[i] += g.goods.goodsCnt*Double.parseDouble(g.goods.packCharge);
      }
      double freight = 0;
      // With a free-freight threshold, freight applies only when the goods subtotal (packing
      // excluded) is below it. E.g. goods 18.00, threshold 20, freight 5, packing 2: 18 < 20, so
      // this merchant adds 18+5+2 = 25.00.
      if(c.m.deliverySet!=null&&!StringUtils.isEmpty(c.m.deliverySet.freeFreightAmt)){
        double freeFreight = Double.parseDouble(c.m.deliverySet.freeFreightAmt);
        if(prices[i]<freeFreight){
          freight = Double.parseDouble(c.m.deliverySet.freightAmt);
          prices[i] +=freight;
        }
      }else{
        // With no threshold, freight always applies when a delivery set exists; a merchant with no
        // delivery set adds none.
        if(c.m.deliverySet!=null){
          freight = Double.parseDouble(c.m.deliverySet.freightAmt);
        }
          
        prices[i] +=freight;
      }
      // Records 0 when the threshold waived freight, so the order sends the amount actually
      // charged.
      mFreight[i] = freight;
    }
    for(int i=0;i<prices.length;i++){
      price+=prices[i]+mPack[i];
    }
    totalPriceText.setText("￥"+String.format("%.2f", price));
  }
  
  /**
   * Runs the network call on a new thread; every outcome is reported to handler by message code,
   * and only the UI thread touches views.
   */
  private void genOrder(){
    new Thread(){
      public void run(){
        // Re-reads userId from storage so the request uses the current stored user.
        getUserInfo();
        JSONObject json = new JSONObject();
        try {
          String extCode = " ";
          json.put("userId", id);
          json.put("orderType", "C");
          json.put("phoneNo", id);
          // Top-level freight is fixed at 0.00; each merchant's real freight and packing go in its
          // own entry as masFreight and packCharge.
          json.put("freight", "0.00");
          json.put("addrDesc", address);
          json.put("extCode", extCode);
          JSONArray goodsList = new JSONArray();
          JSONArray merchantList = new JSONArray();
          for(int i=0;i<act_cart.size();i++){
            Cart c = act_cart.get(i);
            JSONObject merchantItem = new JSONObject();
            merchantItem.put("merchantCode", c.m.merchant.merchantCode);
            merchantItem.put("deliveryTime", c.m.t);
            merchantItem.put("leaveMsg", c.m.m);
            merchantItem.put("packCharge", String.format("%.2f", mPack[i]));
            merchantItem.put("masFreight", String.format("%.2f", mFreight[i]));
            merchantList.put(merchantItem);
            HashMap<String,GoodsInfo> map = c.g;
            for (Map.Entry<String,GoodsInfo> entry: map.entrySet()) {
              JSONObject listItem = new JSONObject();
              JSONObject goodsId = new JSONObject();
              GoodsInfo g = map.get(entry.getKey());
              goodsId.put("goodsCode", g.goods.goodsCode);
              // A goodsPropId of the literal string "null" means no property: it is sent as "0" in
              // the id object and as "" in the item.
              if(StringUtils.equals("null", g.goods.goodsPropId))
                goodsId.put("goodsPropId","0");
              else
                goodsId.put("goodsPropId",g.goods.goodsPropId); 
              listItem.put("id", goodsId);
              listItem.put("merchantCode", g.goods.merchantCode);
              listItem.put("goodsDesc", g.goods.goodsDesc);
              listItem.put("goodsCount", String.valueOf(g.goods.goodsCnt));
              listItem.put("price", g.goods.goodsCost);
              listItem.put("offAmt", "0.00");
              // Line total is cost × count, e.g. "12.50" × 3 is sent as "37.50".
              listItem.put("totalPrice", String.format("%.2f",Double.parseDouble(g.goods.goodsCost)*g.goods.goodsCnt));
              if(StringUtils.equals("null", g.goods.goodsPropId))
                listItem.put("goodsPropId","");
              else
                listItem.put("goodsPropId",g.goods.goodsPropId); 
              goodsList.put(listItem);
            }
          }
          json.put("merchantOrderSetList", merchantList);
          json.put("orderGoodsList", goodsList);
          // Blocks this thread until the reply; an empty reply or the string "error" is treated as
          // a network failure.
          String s = HttpUtil.prePostWithSign(TakeawayConfirmActivity.this, "/api/platform.proc?", "genOrderInfo",
              json.toString(), handler, true);
          if (!StringUtils.isEmpty(s)&&!StringUtils.equals("error", s)) {
            JSONObject ser = new JSONObject(s);
            String errCode = ser.getString("errorCode");
            // Only errorCode 00000000 counts as success; the first order in genOrderList is kept
            // in the order field for the handler to pass on.
            if(StringUtils.equals("00000000", errCode)){
              Gson gson = new Gson();
              order = gson.fromJson(
                         ser.getJSONArray("genOrderList").getJSONObject(0).getJSONObject("order").toString(), Order.class);
              handler.sendEmptyMessage(10056);
            }else{
              Message msg = handler.obtainMessage();
              msg.what = 10002;
              msg.obj = ser.getString("errorMsg");
              handler.sendMessage(msg);
            }
            
          } else {
            handler.sendEmptyMessage(10001);
          }
        } catch (JSONException e) {
          handler.sendEmptyMessage(10001);
        } catch (NumberFormatException e) {
          handler.sendEmptyMessage(10001);
        }
      }
    }.start();
  }
  /**
   * Created as a field during activity construction, so it is bound to the main thread's looper
   * and its cases may update views.
   */
  private Handler handler = new Handler() {
    public void handleMessage(android.os.Message msg) {
        switch (msg.what) {
        // 10001 and 10002 both re-enable ordering; 10002 shows the server's errorMsg.
        case 10001:
          mOrdering = false;
          Toast.makeText(TakeawayConfirmActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT)
              .show();
          break;
        case 10002:
          mOrdering = false;
          Toast.makeText(TakeawayConfirmActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
              .show();
          break;
        case 10056:
          // Removes the ordered goods, then saves the rest under takeaway_cart so unselected goods
          // stay in the cart.
          reGenerateCart();
          Data[] datas = { new Data("takeaway_cart", new Gson().toJson(cart)) };
          InformationUtil.setCommonStorageData(TakeawayConfirmActivity.this, datas);
          Toast.makeText(TakeawayConfirmActivity.this, "订单已生成,请尽快支付",
              Toast.LENGTH_SHORT).show();
          Intent i = new Intent(TakeawayConfirmActivity.this,TakeawayBillActivity.class);
          i.putExtra("order", order);
          startActivity(i);
          finish();
          break;
        // 10100 and 10101 show and dismiss the progress dialog pd inherited from BaseActivity.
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
        default:
            break;
        }
        super.handleMessage(msg);
    }
 };
 /**
  * Reads user.userId from the stored userInfo JSON; on a parse failure id keeps its previous
  * value.
  */
 private void getUserInfo(){
   String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
   try {
     JSONObject o = new JSONObject(userinfo);
     id = o.getJSONObject("user").getString("userId");
   } catch (JSONException e) {
     e.printStackTrace();
   }
 }
  /**
   * Formats a community address as "<commName> <towerNo>号<houseNo>室".
   */
  private void setAddress(){
    addressText.setText(selectedAddr.commName + " " + selectedAddr.towerNo
        + "号" + selectedAddr.houseNo + "室");
  }
  /**
   * Joins state, city, district and address line with no separators.
   */
  private void setReceiveAddress(){
      if(selectedReceiveAddr!=null)
        addressText.setText(selectedReceiveAddr.stateName + selectedReceiveAddr.cityName
        + selectedReceiveAddr.district + selectedReceiveAddr.addressLine);
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   if (SELECTADDRESS == requestCode ) {
     Gson g = new Gson();
     Type listType = new TypeToken<List<AddrInfo>>(){}.getType();
     // Reloads both lists from storage before indexing them, so idx refers to the lists as saved
     // by the picker.
     String tmp = InformationUtil.getCommonStorageData(this, "addrinfos");
     addrinfos = g.fromJson(tmp,listType);
     listType = new TypeToken<List<ReceiveAddrInfo>>(){}.getType();
     tmp = InformationUtil.getCommonStorageData(this, "receiveAddrinfos");
     receiveAddrinfos = g.fromJson(tmp, listType);
     int SELECTED_ONE = 100;
     int idx;
     // Result 100 picks from the community address list and 101 from the receive address list; any
     // other result leaves the address unchanged.
     if(SELECTED_ONE == resultCode){
         idx = data.getExtras().getInt("idx");
         selectedAddr = addrinfos.get(idx);
         setAddress();
     }
     if(resultCode == 101){
       idx = data.getExtras().getInt("idx");
       selectedReceiveAddr = receiveAddrinfos.get(idx);
       setReceiveAddress();
     }
    }else{
      // The picker returns the row position it was opened for, so the chosen time goes to that
      // merchant's m.t, and the list redraws to show it.
      if(SELECTTIME == requestCode&&resultCode==100){     
        String deliveryTime = data.getExtras().getString("time");
        int position = data.getExtras().getInt("position");
        act_cart.get(position).m.t = deliveryTime;
        adapter.notifyDataSetChanged();
      }
      // Reached only for requests other than SELECTADDRESS.
      super.onActivityResult(requestCode, resultCode, data);
    }
   
  }
  /**
   * One row per merchant in act_cart, showing its goods, charges, delivery time, memo and a call
   * button.
   */
  class ShoppingConfirmAdapter extends BaseAdapter {
    public ShoppingConfirmAdapter() {
      super();
    }
    public int getCount() {
        return act_cart.size();
    }
    /**
     * No item object is supplied; rows read act_cart directly by position.
     */
    public Object getItem(int position) {
        return null;
    }
    public long getItemId(int position) {
        return position;
    }
    /**
     * A recycled view carries its holder in the tag set at the end of this method, so a new view
     * still has no tag while it is first bound.
     */
    public View getView(final int position, View view, ViewGroup parent) {
      UserInfoViewHolder viewHolder;
      if (view == null) {
          viewHolder = new UserInfoViewHolder();
          view = LayoutInflater.from(ctx).inflate(R.layout.takeaway_confirm_item_layout, null);
          viewHolder.title = (TextView) view.findViewById(R.id.title);
          viewHolder.time = (TextView) view.findViewById(R.id.timeText);
          viewHolder.timeField = (RelativeLayout)view.findViewById(R.id.time_field);
          viewHolder.phoneNo = (TextView) view.findViewById(R.id.phoneText);
          viewHolder.callField = (RelativeLayout)view.findViewById(R.id.call_field);
          viewHolder.memo = (EditText)view.findViewById(R.id.memo_edit);
          viewHolder.contentField = (RelativeLayout)view.findViewById(R.id.content_field);
          viewHolder.priceText = (TextView)view.findViewById(R.id.priceText);
          viewHolder.freightText = (TextView)view.findViewById(R.id.freightText);
          viewHolder.packText = (TextView)view.findViewById(R.id.packText);
          viewHolder.sumPriceText = (TextView)view.findViewById(R.id.sumPrice);
      } else {
          viewHolder = (UserInfoViewHolder) view.getTag();
      }
      final UserInfoViewHolder holder = viewHolder;
      // Must be set before memo.setText below: setText fires the watcher, which writes into
      // act_cart at holder.ref, so a stale ref would copy this row's memo into another merchant.
      holder.ref = position;
      Cart c = act_cart.get(position);
      viewHolder.title.setText(c.m.merchant.merchantName);
      viewHolder.phoneNo.setText(c.m.merchant.contactMobileNo);
      if(StringUtils.isNotEmpty(c.m.t)){
        viewHolder.time.setText(c.m.t);
      }else{
        viewHolder.time.setText("请选择配送时间");
      }
      if(c.m.deliverySet!=null){
        // The position is read back from the tag on click, so a recycled view acts for the row it
        // now shows.
        viewHolder.timeField.setTag(position);
        viewHolder.timeField.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Calendar cc = Calendar.getInstance();  
            int Hour = cc.get(Calendar.HOUR_OF_DAY);
            int min = cc.get(Calendar.MINUTE);  
            int x = Hour*60+min;  
            // Re-checks closing time at tap time; past closing, the time picker is not opened.
            int tag = (Integer)v.getTag();
            Cart c = act_cart.get(tag);
            if(x>getStoreOpenTime(c.m.deliverySet.openEndTime, 1)){
              Toast.makeText(TakeawayConfirmActivity.this, "超出商家"+c.m.merchant.merchantName+"的营业时间,无法派送", Toast.LENGTH_SHORT).show();
            }else{
              Intent i = new Intent(TakeawayConfirmActivity.this,TakeawaySelectDeliveryTime.class);
              // The picker receives holder.ref and returns it as position for onActivityResult.
              i.putExtra("position", holder.ref);
              i.putExtra("merchantInfo", act_cart.get(position).m);
              startActivityForResult(i, SELECTTIME);
            }
              
          }
        });
      }else{
        viewHolder.timeField.setOnClickListener(null);
      }
      HashMap<String,GoodsInfo> gl = c.g;
      Iterator<String> it = gl.keySet().iterator();
      int index = 1;
      double price=0;
      double packCharge = 0;
      viewHolder.contentField.removeAllViews();
      while(it.hasNext()){
        GoodsInfo g = gl.get(it.next());
        viewHolder.contentField.addView(generateContentView(index,position+1,g));
        price+=Double.parseDouble(g.goods.goodsCost)*g.goods.goodsCnt;
        packCharge+=Double.parseDouble(g.goods.packCharge)*g.goods.goodsCnt;
        index+=1;
      }
      viewHolder.priceText.setText("￥"+String.format("%.2f", price));
      viewHolder.packText.setText("￥"+String.format("%.2f", packCharge));
      double freight;
      // Same freight rule as generateTotalPrice, but written as the free case: goods subtotal at
      // or above the threshold shows ￥0.00 with the threshold amount.
      if(c.m.deliverySet!=null&&!StringUtils.isEmpty(c.m.deliverySet.freeFreightAmt)){
        double freeFreight = Double.parseDouble(c.m.deliverySet.freeFreightAmt);
        if(price>=freeFreight){
          viewHolder.freightText.setText("￥0.00(满"+c.m.deliverySet.freeFreightAmt+"免运费)");
          viewHolder.sumPriceText.setText("￥"+String.format("%.2f", price+packCharge));
        }else{
          freight = Double.parseDouble(c.m.deliverySet.freightAmt);
          viewHolder.freightText.setText("￥"+String.format("%.2f", freight));
          viewHolder.sumPriceText.setText("￥"+String.format("%.2f", price+freight+packCharge));
        }
      }else{
        if(c.m.deliverySet!=null){
          freight = Double.parseDouble(c.m.deliverySet.freightAmt);
        }else{
          freight = 0;
        }
        viewHolder.freightText.setText("￥"+String.format("%.2f", freight));
        viewHolder.sumPriceText.setText("￥"+String.format("%.2f", price+freight+packCharge));
      }
      listView1.requestFocus();
      // Restores the memo stored on the merchant, so a recycled view does not keep another row's
      // text.
      viewHolder.memo.setText(act_cart.get(position).m.m);
      // Only a newly inflated view (no tag yet) gets the watcher; it reads holder.ref, so it follows
      // the row the view is showing.
      if(view.getTag()==null)
      viewHolder.memo.addTextChangedListener(new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
          act_cart.get(holder.ref).m.m = s.toString();          
        }
      });
      viewHolder.callField.setTag(position);
      viewHolder.callField.setOnClickListener(new View.OnClickListener(){
        public void onClick(View arg0) {
          int pos = (Integer)arg0.getTag();
          Toast.makeText(ctx, "联系"+act_cart.get(pos).m.merchant.merchantName, Toast.LENGTH_SHORT).show();
          // ACTION_DIAL opens the dialer with the merchant's number filled in and does not place
          // the call.
          Intent intent = new Intent(Intent.ACTION_DIAL, 
                  Uri.parse("tel:"+ act_cart.get(pos).m.merchant.contactMobileNo));   
          startActivity(intent);  
        }         
      });
      
      view.setTag(viewHolder);
      return view;
    }
    public class UserInfoViewHolder {
      public TextView title;
      public TextView time;
      public TextView phoneNo;
      public EditText memo;
      public RelativeLayout contentField;
      public RelativeLayout timeField;
      public RelativeLayout callField;
      public TextView priceText;
      public TextView freightText;
      public TextView packText;
      public TextView sumPriceText;
      public int        ref;
    }
    /**
     * Builds one 60dp goods line; idx is its 1-based order in the row and id is the row position
     * plus 1, used to make view ids.
     */
    public RelativeLayout generateContentView(int idx,int id,GoodsInfo g){
      RelativeLayout root = new RelativeLayout(ctx);
      LayoutParams rl = new LayoutParams(LayoutParams.MATCH_PARENT,dip2px(60));
      // Ids are id*100+idx, e.g. row 0 item 2 is 102 and sits BELOW 101; the first item aligns to
      // the top. Within one row the ids are distinct, so each line finds the one before it.
      root.setId(id*100+idx);
      root.setBackgroundResource(R.color.white);
      if(idx==1)
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      else
        rl.addRule(RelativeLayout.BELOW,id*100+idx-1);
      root.setLayoutParams(rl);
      
      ImageView img = new ImageView(ctx);
      LayoutParams rl1 = new LayoutParams(dip2px(80),dip2px(55));
      rl1.addRule(RelativeLayout.CENTER_VERTICAL);
      rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rl1.setMargins(dip2px(10), 0, 0, 0);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setLayoutParams(rl1);
      // The image is fetched by goodsCode only when goodsImage is non-empty; otherwise the view
      // stays blank, and a failed load shows defaultpic01.
      if(!StringUtils.isEmpty(g.goods.goodsImage)){
        String url = HttpUtil.SERVER + "/file/download?attachType=C&idKey=" + g.goods.goodsCode;
        Glide.with(TakeawayConfirmActivity.this).load(url).error(R.drawable.defaultpic01).into(img); 
      }
      root.addView(img);
      
      TextView t = new TextView(ctx);
      LayoutParams rl2 = new LayoutParams(dip2px(150),LayoutParams.WRAP_CONTENT);
      rl2.addRule(RelativeLayout.CENTER_VERTICAL);
      rl2.setMargins(dip2px(100), 0, 0, 0);
      // Adds the property description in brackets unless goodsPropId is the string "null".
      if(StringUtils.equals("null", g.goods.goodsPropId))
        t.setText(g.goods.goodsName);
      else
        t.setText(g.goods.goodsName+"("+g.goods.goodsPropDesc+")");
      t.setTextColor(ctx.getResources().getColor(R.color.black));
      t.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
      t.setLayoutParams(rl2);
      root.addView(t);
      
      TextView t1 = new TextView(ctx);
      LayoutParams rl3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      rl3.addRule(RelativeLayout.CENTER_VERTICAL);
      rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rl3.setMargins(0, 0, dip2px(5), 0);
      t1.setText("￥"+g.goods.goodsCost);
      t1.setTextColor(ctx.getResources().getColor(R.color.black));
      t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
      t1.setGravity(Gravity.RIGHT);
      t1.setLayoutParams(rl3);
      // The price gets its own id (e.g. 10102) so the count text can be placed below it.
      t1.setId(id*100+idx+10000);
      root.addView(t1);
      
      TextView t2 = new TextView(ctx);
      LayoutParams rl4 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      rl4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rl4.addRule(RelativeLayout.BELOW,id*100+idx+10000);
      rl4.setMargins(0, dip2px(3), dip2px(5), 0);
      t2.setText("x"+g.goods.goodsCnt);
      t2.setTextColor(ctx.getResources().getColor(R.color.sex_text_gray));
      t2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
      t2.setGravity(Gravity.RIGHT);
      t2.setLayoutParams(rl4);
      root.addView(t2);
      
      // One-pixel divider pinned to the bottom of the goods line.
      View v = new View(ctx);
      rl = new LayoutParams(LayoutParams.MATCH_PARENT,1);
      rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      v.setBackgroundResource(R.color.split_gray);
      v.setLayoutParams(rl);
      root.addView(v);
      return root;
    }
    /**
     * Converts dp to pixels, rounding to nearest: 55dp at density 1.5 gives 82.5 + 0.5 = 83.
     */
    public int dip2px(float dp){
      float density = getResources().getDisplayMetrics().density;
      return (int) (dp * density + 0.5f);
    }
  }
  /**
   * Parses "HH:mm" into minutes since midnight, e.g. "22:30" gives 1350.
   */
  public int getStoreOpenTime(String time, int type){
    int i;
    try{
      String[] tmp = time.split(":");
      i = Integer.parseInt(tmp[0])*60+Integer.parseInt(tmp[1]);
    }catch(Exception e){
       // Any failure (null, no colon, non-numeric) gives 540 for type 0 and 1440 for any other
       // type.
       i = type==0?540:1440;
    } 
    return i;
  }
}
