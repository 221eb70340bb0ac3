/*
 * Shows one product's detail page and lets the user pick a variant and a quantity, then saves that
 * choice into a cart kept as JSON in local storage. onCreate reads the goods and merchant JSON
 * from the intent extras and picks a layout. It also loads a snapshot of the stored cart, which
 * later subtracts units already in the cart from the shown stock. initUI binds the views and
 * listeners and calls generateSKUField, which gives every variant value a numeric code and fills
 * skuMap with every code combination. Each variant tap updates currentV and propStatus, then
 * refreshSKUField re-marks the options, resolves the variant, recomputes stock and calls
 * handlePriceChange. When the merchant is missing, onResume fetches it on a background thread and
 * posts the result to the main-thread handler.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Cart;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.MerchantInfo;
import com.hp.android.tanggang.dialog.InputDialog;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.SingleSelectCheckBoxs;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add-to-cart rereads the stored cart, merges the item into it and writes the whole map back
 * before finishing. The layout fields below are bound in initUI and are read by every later
 * method.
 */
public class ProductDetailActivity extends Activity {

    /**
     * Value of the "type" extra; 1 selects the "shopping_cart" store and the price text with a
     * unit suffix, any other value selects "takeaway_cart" and a bare price.
     */
    private int type;

    /**
     * Stock label; it gets a number only once goodsCount is known for the goods or for the chosen
     * variant.
     */
    private TextView productCnt;
    private TextView productCost;
    private RelativeLayout addToCart;
    private TextView totalPrice;
    /**
     * Quantity field; handlePriceChange, the +/- buttons and the input dialog all parse its text
     * as an int, so it must always hold digits.
     */
    public EditText cnt;
    public ImageView add;
    public ImageView minus;
    public TextView announce;
    /**
     * Found only for the second layout; the SETBACKGROUND message is sent only in that case, so it
     * is never read while null.
     */
    private RelativeLayout root;
    private int whichLayout = 0; // 0 normal 1 new one
    private View announceField;

    private InputDialog dialog;

    /**
     * Working copy of the cart that the add-to-cart handler rebuilds from storage on each click
     * and then writes back.
     */
    private HashMap<String, Cart> cart = new HashMap<>();
    /**
     * Snapshot of the stored cart, taken once in onCreate, used only by getGoodsInCartCount to
     * take carted units off the shown stock.
     */
    private HashMap<String, Cart> cart1 = new HashMap<>();
    private GoodsInfo goods;
    private MerchantInfo merchant;
    private String id;
    private String priceRange;

    /**
     * Display maps for the three variant groups: value text → option status (0 selectable, 1
     * selected, 2 no matching variant), handed to the check-box widgets.
     */
    private HashMap<String, Integer> propMap1 = new HashMap<>();
    private HashMap<String, Integer> propMap2 = new HashMap<>();
    private HashMap<String, Integer> propMap3 = new HashMap<>();
    /**
     * Code maps for the same groups: value text → numeric code (specs 1,2,3…, colors 100,200…,
     * tastes 10000,20000…), built in generateSKUField and summed into currentV.
     */
    private HashMap<String, Integer> pMap1 = new HashMap<>();
    private HashMap<String, Integer> pMap2 = new HashMap<>();
    private HashMap<String, Integer> pMap3 = new HashMap<>();
    /** skuMap Integer: Int → -1:ALL 0-n -> list
     * 1$ prop1Val 100$ prop2Val 10000$ prop3Val
     */
    private HashMap<Integer, Integer> skuMap = new HashMap<>();

    /**
     * Containers and selectors for spec, color and taste; a group with no values is hidden.
     */
    private RelativeLayout subSKUField1, subSKUField2, subSKUField3;
    private SingleSelectCheckBoxs prop1, prop2, prop3;
    /**
     * Text of the value last chosen in each group; it stays set after a deselect so its code can
     * still be subtracted.
     */
    private String prop1Key = "";
    private String prop2Key = "";
    private String prop3Key = "";

    /** Basic Info */
    private int[] propStatus = new int[3]; // prop1, prop2, prop3 初始为0 -- NO_CLICK 1 -- CLICKED
    /**
     * Sum of the codes of the values now chosen; e.g. spec "S" (1) plus color "Red" (100) gives
     * 101, a key looked up in skuMap.
     */
    private int currentV;
    /**
     * True only while a complete variant is resolved; false disables add-to-cart and shows the
     * price range in handlePriceChange.
     */
    private boolean priceFixed = true;
    /**
     * Units that may still be added: stock minus what the snapshot cart already holds, clamped at
     * 0. Zero disables the add button and the quantity dialog.
     */
    private int goodsCount = 0;

    /**
     * Message code for the delayed background change of the second layout's root.
     */
    private final int SETBACKGROUND = 1003;

    /**
     * Reads the extras, picks the layout and loads the cart snapshot; initUI must run after
     * setContentView so its findViewById calls find the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "goods" extra holds the product JSON; a blank "merchant" extra leaves merchant null,
        // and onResume then fetches it.
        String goodStr = getIntent().getExtras().getString("goods");
        goods = new Gson().fromJson(goodStr, GoodsInfo.class);
        goodStr = getIntent().getExtras().getString("merchant");
        if (!StringUtils.isEmpty(goodStr))
            merchant = new Gson().fromJson(goodStr, MerchantInfo.class);
        else
            merchant = null;
        type = getIntent().getExtras().getInt("type");
        // "which" defaults to 0, the normal layout with a back arrow and announcement bar.
        whichLayout = getIntent().getExtras().getInt("which", 0);
        if (whichLayout == 0)
            setContentView(R.layout.activity_product_detail);
        else
            setContentView(R.layout.activity_product_detail1);
        Gson gson = new Gson();
        // Here type is still the int field; the local Type declared inside the block below shadows
        // it only within that block.
        if (type == 1)
            goodStr = InformationUtil.getCommonStorageData(this, "shopping_cart");
        else
            goodStr = InformationUtil.getCommonStorageData(this, "takeaway_cart");
        if (StringUtils.isNotEmpty(goodStr)) {
            Type type = new TypeToken<HashMap<String, Cart>>() {
            }.getType();
            // Only filled when the store has data; otherwise cart1 stays an empty map and every
            // in-cart count is 0.
            cart1 = gson.fromJson(goodStr, type);
        }

        initUI();
    }

    /**
     * Binds views, wires the add-to-cart, quantity and +/- listeners, shows the price, images and
     * description, then builds the variant selectors. generateSKUField must run before the first
     * handlePriceChange: it sets priceFixed to false for variant goods, so the first pass shows
     * the range and keeps the button disabled.
     */
    private void initUI() {
        productCnt = findViewById(R.id.product_cnt_text);
        productCost = findViewById(R.id.product_price_text);
        TextView productSales = findViewById(R.id.product_sales_text);
        TextView productTitle = findViewById(R.id.product_title_text);
        ImageView goodsImg = findViewById(R.id.goodsImg);
        announce = findViewById(R.id.announce_text);
        announceField = findViewById(R.id.announce);

        // The delivery memo appears only on layout 0; focus is requested, as in the handler's
        // merchant-loaded branch.
        if (merchant != null && merchant.deliverySet != null &&
                !StringUtils.isEmpty(merchant.deliverySet.memo) && this.whichLayout == 0) {
            announceField.setVisibility(View.VISIBLE);
            announce.setText(merchant.deliverySet.memo);
            announce.requestFocus();
            announce.requestFocusFromTouch();
        }
        if (this.whichLayout == 0) {
            ImageView backarrow = findViewById(R.id.back_arrow);
            backarrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductDetailActivity.this.finish();
                }
            });
        }

        if (this.whichLayout == 1)
            this.root = findViewById(R.id.root);

        this.totalPrice = findViewById(R.id.total_price_text);
        this.addToCart = findViewById(R.id.addtoCart);
        this.addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no merchant, no cart entry can be keyed or stored, so the click just shows
                // a message.
                if (merchant == null) {
                    Toast.makeText(ProductDetailActivity.this, "该商品的商家信息有误,无法加入到购物车", Toast.LENGTH_SHORT).show();
                } else {
                    // Copies the resolved variant's id and price onto the goods record before it
                    // is stored. The description joins all three keys with spaces, so "S", "Red",
                    // "" becomes "S Red ".
                    if (goods.goodsPropList != null && goods.goodsPropList.size() > 0) {
                        goods.goods.goodsPropId = goods.goodsPropList.get(currentPropIdx).goodsPropId;
                        goods.goods.goodsCost = goods.goodsPropList.get(currentPropIdx).goodsPrice;
                        goods.goods.goodsPropDesc = prop1Key + " " + prop2Key + " " + prop3Key;
                    }
                    Gson gson = new Gson();
                    String goodsStr;
                    // Storage is reread on every click, so items added from elsewhere since
                    // onCreate are kept.
                    if (type == 1)
                        goodsStr = InformationUtil.getCommonStorageData(ProductDetailActivity.this, "shopping_cart");
                    else
                        goodsStr = InformationUtil.getCommonStorageData(ProductDetailActivity.this, "takeaway_cart");
                    // An empty store starts a new map holding one merchant entry with this single
                    // item.
                    if (StringUtils.isEmpty(goodsStr)) {
                        HashMap<String, GoodsInfo> item = new HashMap<>();
                        // Cart items are keyed "goodsCode&goodsPropId", so each variant of one
                        // product is its own line.
                        item.put(goods.goods.goodsCode + "&" + goods.goods.goodsPropId, goods);
                        Cart cart1 = new Cart();
                        cart1.m = ProductDetailActivity.this.merchant;
                        cart1.g = item;
                        cart.put(ProductDetailActivity.this.merchant.merchant.merchantCode, cart1);
                    } else {
                        // This local Type shadows the int field only inside this branch; the type
                        // == 1 test after it reads the field again.
                        Type type = new TypeToken<HashMap<String, Cart>>() {}.getType();
                        cart = gson.fromJson(goodsStr, type);
                        // The existing-cart branch looks merchants up by goods.goods.merchantCode,
                        // while new entries are keyed by merchant.merchant.merchantCode.
                        if (cart.containsKey(goods.goods.merchantCode)) {
                            Cart cart1 = cart.get(goods.goods.merchantCode);
                            String code = goods.goods.goodsCode + "&" + goods.goods.goodsPropId;
                            // When the same item is already carted, quantities add up: 2 stored
                            // plus 3 chosen stores 5, and the new goods object replaces the old
                            // entry.
                            if (cart1.g.containsKey(code)) {
                                goods.goods.goodsCnt = goods.goods.goodsCnt + cart1.g.get(code).goods.goodsCnt;
                            }
                            cart.get(goods.goods.merchantCode).g.put(code, goods);
                        } else {
                            HashMap<String, GoodsInfo> item = new HashMap<>();
                            item.put(goods.goods.goodsCode + "&" + goods.goods.goodsPropId, goods);
                            Cart cart1 = new Cart();
                            cart1.m = ProductDetailActivity.this.merchant;
                            cart1.g = item;
                            cart.put(ProductDetailActivity.this.merchant.merchant.merchantCode, cart1);
                        }
                    }
                    Toast.makeText(ProductDetailActivity.this, goods.goods.goodsName + "已加入到购物车中", Toast.LENGTH_SHORT).show();
                    // The whole map is serialized and overwrites the stored value, then the
                    // activity closes.
                    goodsStr = gson.toJson(cart);
                    if (type == 1)
                        InformationUtil.setCommonStorageData(ProductDetailActivity.this,
                                new Data[]{new Data("shopping_cart", goodsStr)});
                    else
                        InformationUtil.setCommonStorageData(ProductDetailActivity.this,
                                new Data[]{new Data("takeaway_cart", goodsStr)});
                    ProductDetailActivity.this.finish();
                }
            }
        });

        productTitle.setText(goods.goods.goodsName);

        // Goods without variants show their single cost; goods with variants show the min–max
        // range until a full selection resolves a price.
        if ((goods.goodsPropList == null || goods.goodsPropList.size() == 0)) {
            if (type == 1 )
                productCost.setText("￥" + goods.goods.goodsCost + "/" + goods.goods.goodsUnit);
            else
                productCost.setText("￥" + goods.goods.goodsCost);
        } else {
            priceRange = getPriceRange(goods.goodsPropList);
            if (type == 1 )
                productCost.setText("￥" + priceRange + "/" + goods.goods.goodsUnit);
            else
                productCost.setText("￥" + priceRange);
            // Stock stays unknown (0) for variant goods until refreshSKUField resolves a variant,
            // so they cannot be added before that.
            productCnt.setText("库存");
            goodsCount = 0;
        }
        productSales.setText("月销量" + goods.goods.monthSales + "份");


        subSKUField1 = findViewById(R.id.sub_prop1);
        subSKUField2 = findViewById(R.id.sub_prop2);
        subSKUField3 = findViewById(R.id.sub_prop3);
        prop1 = findViewById(R.id.prop1);
        prop2 = findViewById(R.id.prop2);
        prop3 = findViewById(R.id.prop3);

        // Main picture is downloaded with attachType C by goods code; on failure Glide shows the
        // default drawable.
        String url = HttpUtil.SERVER + "/file/download?attachType=C&idKey=" +
                goods.goods.goodsCode;
        Glide.with(this).load(url).error(R.drawable.defaultpic01).into(goodsImg);
        ViewGroup descField = findViewById(R.id.desc_field);
        // detailImage is a ';'-separated list of ids; each becomes an ImageView loaded with
        // attachType F and appended to the description area.
        if (!StringUtils.isEmpty(goods.goods.detailImage)) {
            String[] images = goods.goods.detailImage.split(";");
            ImageView[] img = new ImageView[images.length];
            for (int i = 0; i < images.length; i++) {
                img[i] = new ImageView(this);
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                img[i].setLayoutParams(rlParams);
                // Margins are set on the same params object already attached, so they still apply
                // at layout time.
                rlParams.setMargins(dip2px(20), dip2px(5), dip2px(20), 0);
                String url1 = HttpUtil.SERVER + "/file/download?attachType=F&idKey=" +
                        images[i];
                Glide.with(this).load(url1).error(R.drawable.defaultpic01).into(img[i]);
                descField.addView(img[i]);
            }
        }

        // The description text view is appended after any detail images.
        TextView descText = new TextView(this);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descText.setLayoutParams(rlParams);
        rlParams.setMargins(dip2px(20), dip2px(5), dip2px(20), 0);
        descText.setText(goods.goods.goodsDesc);
        descText.setTextColor(getResources().getColor(R.color.myaccount_item_gray));
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descField.addView(descText);

        add = findViewById(R.id.increase);
        minus = findViewById(R.id.decrease);
        cnt = findViewById(R.id.editNum);
        // Starting quantity comes from the goods record's own count.
        cnt.setText(String.valueOf(goods.goods.goodsCnt));
        cnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input dialog opens only when some stock can still be added; it gets that
                // stock and the current quantity.
                if (goodsCount != 0) {
                    dialog = new InputDialog(ProductDetailActivity.this, 1, goodsCount,
                            Integer.parseInt(cnt.getEditableText().toString()));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // A result of -1 leaves the quantity alone; any other value is written
                            // to the field and the goods record, then the total is recomputed.
                            int num = dialog.getInputNumber();
                            if (num != -1) {
                                cnt.setText(String.valueOf(num));
                                goods.goods.goodsCnt = num;
                                handlePriceChange();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        this.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new count is applied only if it stays within the addable stock and at most
                // 999; e.g. with stock 4 and quantity 4, a tap changes nothing.
                int count = Integer.parseInt(cnt.getEditableText().toString());
                count++;
                if ((count <= goodsCount) && (count <= 999)) {
                    cnt.setText(String.valueOf(count));
                    goods.goods.goodsCnt = count;
                }
                // Called even when the count did not change, so the button state always follows
                // goodsCount.
                handlePriceChange();
            }
        });

        this.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Integer.parseInt(cnt.getEditableText().toString());
                count--;
                // The quantity never goes below 1.
                if (count >= 1) {
                    cnt.setText(String.valueOf(count));
                    goods.goods.goodsCnt = count;
                }
                handlePriceChange();
            }
        });

        generateSKUField();

        handlePriceChange();
    }

    /**
     * On the second layout the root background is changed 150 ms after the window gains focus,
     * through the handler.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && this.whichLayout == 1)
            handler.sendEmptyMessageDelayed(SETBACKGROUND, 150);
    }

    /**
     * Runs on each return to the screen: either fetches the merchant or recomputes stock for goods
     * without variants. Variant goods get their stock in refreshSKUField instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (merchant == null) {
            queryMerchantInfo();
        } else {
            if (goods.goodsPropList == null || goods.goodsPropList.size() == 0) {
                // Stock is goodsCount parsed as an int minus the snapshot's carted amount, e.g.
                // "10" with 3 carted gives 7.
                goodsCount = Integer.parseInt(goods.goods.goodsCount) -
                        this.getGoodsInCartCount(goods.goods.goodsCode + "&" + goods.goods.goodsPropId);
                // A negative result, such as stock 5 with 7 carted, is clamped to 0, which
                // disables adding.
                goodsCount = goodsCount < 0 ? 0 : goodsCount;
                productCnt.setText("库存" + String.valueOf(goodsCount));
                handlePriceChange();
            }
        }
    }

    /**
     * Finds this product's merchant in the snapshot cart and returns the stored quantity for the
     * given "goodsCode&goodsPropId" key, or 0 when either lookup misses.
     */
    private int getGoodsInCartCount(String key) {
        int count = 0;
        if (cart1.containsKey(goods.goods.merchantCode)) {
            Cart cart = cart1.get(goods.goods.merchantCode);
            if (cart.g.containsKey(key)) {
                count = cart.g.get(key).goods.goodsCnt;
            }
        }
        return count;
    }

    /**
     * Fetches the merchant on a new thread, since the signed POST blocks. Results go back only as
     * handler messages: 10001 network failure, 10002 server error text, 10076 success.
     */
    private void queryMerchantInfo() {
        new Thread() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                // Fills id from the stored user info before the request body is built.
                getUserInfo();

                try {
                    json.put("merchantCode", goods.goods.merchantCode);
                    json.put("userId", id);
                    String result = HttpUtil.prePostWithSign(ProductDetailActivity.this,
                            "/api/platform.proc?", "queryMerchantInfo", json.toString(), handler, true);
                    // An empty reply or the literal "error" counts as a network failure.
                    if (!StringUtils.isEmpty(result) && !StringUtils.equals("error", result)) {
                        JSONObject json1 = new JSONObject(result);
                        String respcode = json1.getString("errorCode");
                        // Any errorCode other than "00000000" is shown to the user with the
                        // server's errorMsg.
                        if (!StringUtils.equals("00000000", respcode)) {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        } else {
                            Gson gson = new Gson();
                            // The whole response is parsed as MerchantInfo on this thread; the UI
                            // work for it is done by the 10076 handler on the main thread.
                            merchant = gson.fromJson(json1.toString(), MerchantInfo.class);
                            handler.sendEmptyMessage(10076);
                        }
                    } else {
                        handler.sendEmptyMessage(10001);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }

    /**
     * Created while the activity is built on the main thread, so its messages run there; it turns
     * background results and the delayed background change into UI updates.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10001:
                    Toast.makeText(ProductDetailActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    Toast.makeText(ProductDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case SETBACKGROUND:
                    root.setBackgroundResource(R.color.transparent_activity);
                    break;
                case 10076:
                    // Same stock computation as onResume, now that the merchant is known; it again
                    // applies only to goods without variants.
                    if (merchant != null && (goods.goodsPropList == null || goods.goodsPropList.size() == 0)){
                        goodsCount = Integer.parseInt(goods.goods.goodsCount) -
                                getGoodsInCartCount(goods.goods.goodsCode + "&" + goods.goods.goodsPropId);
                        goodsCount = goodsCount < 0 ? 0 : goodsCount;
                        productCnt.setText("库存" + String.valueOf(goodsCount));
                        handlePriceChange();
                    }
                    if (merchant != null && merchant.deliverySet != null &&
                            !StringUtils.isEmpty(merchant.deliverySet.memo)&& whichLayout == 0) {
                        announceField.setVisibility(View.VISIBLE);
                        announce.setText(merchant.deliverySet.memo);
                        announce.requestFocus();
                        announce.requestFocusFromTouch();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sets the total and the add button from goodsCount, priceFixed and the quantity field. No
     * stock means an empty total and a grey, disabled button. Otherwise the total is quantity ×
     * price with two decimals, e.g. 3 × "12.5" shows "￥37.50".
     */
    private void handlePriceChange() {
        if (goodsCount == 0) {
            totalPrice.setText("");
            addToCart.setEnabled(false);
            addToCart.setBackgroundResource(R.color.cancel_btn_gray);
        } else {
            if (goods.goodsPropList == null || goods.goodsPropList.size() == 0) {
                int count = Integer.parseInt(cnt.getEditableText().toString());
                double price = Double.parseDouble(goods.goods.goodsCost);
                totalPrice.setText("￥" + String.format("%.2f", count * price));
                addToCart.setEnabled(true);
                addToCart.setBackgroundResource(R.color.shopping_font_color);
            } else {
                // With a resolved variant, its own price drives the total and the price label is
                // rewritten as price/spec color taste.
                if (priceFixed) {
                    int count = Integer.parseInt(cnt.getEditableText().toString());
                    double price = Double.parseDouble(goods.goodsPropList.get(currentPropIdx).goodsPrice);
                    totalPrice.setText("￥" + String.format("%.2f", count * price));
                    addToCart.setEnabled(true);
                    addToCart.setBackgroundResource(R.color.shopping_font_color);
                    if (goods.goodsPropList == null)
                        productCost.setText("￥" + goods.goodsPropList.get(currentPropIdx).goodsPrice + "/" + goods.goods.goodsUnit);
                    else
                        productCost.setText("￥" + goods.goodsPropList.get(currentPropIdx).goodsPrice + "/" +
                                goods.goodsPropList.get(currentPropIdx).goodsSpec + " " + goods.goodsPropList.get(currentPropIdx).goodsColor + " " +
                                goods.goodsPropList.get(currentPropIdx).goodsTaste);
                } else {
                    // Incomplete selection: no total, disabled button, and the price label goes
                    // back to the range.
                    totalPrice.setText("");
                    addToCart.setEnabled(false);
                    addToCart.setBackgroundResource(R.color.cancel_btn_gray);
                    productCost.setText("￥" + priceRange + "/" + goods.goods.goodsUnit);
                }
            }
        }
    }

    /** 生成选择规格 */

    public void generateSKUField() {
        // Without variants all three groups are hidden and priceFixed stays true, so
        // handlePriceChange uses the goods' own cost.
        if (goods.goodsPropList == null || goods.goodsPropList.size() == 0) {
            subSKUField1.setVisibility(View.GONE);
            subSKUField2.setVisibility(View.GONE);
            subSKUField3.setVisibility(View.GONE);
            return;
        }

        // From here on, pricing waits for a complete selection.
        priceFixed = false;

        propMap1.clear();
        propMap2.clear();
        propMap3.clear();

        pMap1.clear();
        pMap2.clear();
        pMap3.clear();
        skuMap.clear();
        currentV = 0;

        // Key 0, the empty selection, maps to -1, so isSelectFinished reports nothing chosen.
        skuMap.put(0, -1);

        // Each variant's non-empty spec, color and taste get codes; equal texts share one code.
        // Example: variant 0 = S/Red, variant 1 = M/Red gives S→1, M→2, Red→100. skuMap then holds
        // 1→0, 101→0, 2→1, 102→1, and 100→1, because the later variant overwrites the shared color
        // key.
        for (int i = 0; i < goods.goodsPropList.size(); i++) {
            GoodsInfo.GoodsPropList goodsPropList = goods.goodsPropList.get(i);
            // Bit mask of the groups this variant uses (spec 1, color 2, taste 4), compared with
            // propStatus in isSelectFinished.
            int neededStatus = 0;
            ArrayList<Integer> prop1 = new ArrayList<>();
            ArrayList<Integer> prop2 = new ArrayList<>();
            ArrayList<Integer> prop3 = new ArrayList<>();
            if (!StringUtils.isEmpty(goodsPropList.goodsSpec)) {
                if (!pMap1.containsKey(goodsPropList.goodsSpec)) {
                    // Codes count up from 1 in order of first appearance within each group; the
                    // ×100 and ×10000 steps for the other groups keep their sums apart.
                    int v = pMap1.size()+1;
                    pMap1.put(goodsPropList.goodsSpec, v);
                    prop1.add(v);
                } else {
                    prop1.add(pMap1.get(goodsPropList.goodsSpec));
                }
                neededStatus = neededStatus + 1;
            }
            if (!StringUtils.isEmpty(goodsPropList.goodsColor)) {
                if (!pMap2.containsKey(goodsPropList.goodsColor)) {
                    int v = (pMap2.size()+1) * 100;
                    pMap2.put(goodsPropList.goodsColor, v);
                    prop2.add(v);
                } else {
                    prop2.add(pMap2.get(goodsPropList.goodsColor));
                }
                neededStatus = neededStatus + 2;
            }
            if (!StringUtils.isEmpty(goodsPropList.goodsTaste)) {
                if (!pMap3.containsKey(goodsPropList.goodsTaste)) {
                    int v = (pMap3.size()+1) * 10000;
                    pMap3.put(goodsPropList.goodsTaste, v);
                    prop3.add(v);
                } else {
                    prop3.add(pMap3.get(goodsPropList.goodsTaste));
                }
                neededStatus = neededStatus + 4;
            }
            goods.goodsPropList.get(i).neededStatus = neededStatus;
            // Each list holds at most one code, so the loops below register every single code,
            // pair sum and triple sum of this variant against its index.
            Integer[][] arr = new Integer[][]{
                    prop1.toArray(new Integer[0]),
                    prop2.toArray(new Integer[0]),
                    prop3.toArray(new Integer[0])
            };
            for (int m = 0; m < arr.length; m++) {
                for (int j = 0; j < arr[m].length; j++) {
                    skuMap.put(arr[m][j], i);
                    for (int s = m + 1; s < arr.length; s++) {
                        for (int k = 0; k < arr[s].length; k++) {
                            skuMap.put(arr[m][j] + arr[s][k], i);
                            for (int x = s + 1; x < arr.length; x++) {
                                for (int y = 0; y < arr[x].length; y++) {
                                    skuMap.put(arr[m][j] + arr[s][k] + arr[x][y], i);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every distinct value starts in status 0 (selectable); the widgets show values in HashMap
        // key order.
        Iterator<String> propList1 = pMap1.keySet().iterator();
        while (propList1.hasNext()) {
            String key = propList1.next().toString();
            propMap1.put(key, 0);
        }
        propList1 = pMap2.keySet().iterator();
        while (propList1.hasNext()) {
            String key = propList1.next().toString();
            propMap2.put(key, 0);
        }
        propList1 = pMap3.keySet().iterator();
        while (propList1.hasNext()) {
            String key = propList1.next().toString();
            propMap3.put(key, 0);
        }

        // Each non-empty group gets its display map and a listener that updates currentV and
        // refreshes the options.
        if (propMap1.size() == 0) {
            subSKUField1.setVisibility(View.GONE);
        } else {
            prop1.setData(propMap1, 36);
            prop1.setOnSelectListener(new OnSSChkClickEvent1());
        }
        if (propMap2.size() == 0) {
            subSKUField2.setVisibility(View.GONE);
        } else {
            prop2.setData(propMap2, 36);
            prop2.setOnSelectListener(new OnSSChkClickEvent2());
        }
        if (propMap3.size() == 0) {
            subSKUField3.setVisibility(View.GONE);
        } else {
            prop3.setData(propMap3, 36);
            prop3.setOnSelectListener(new OnSSChkClickEvent3());
        }
    }

    /**
     * Spec listener: position -1 means the spec was deselected; otherwise a checked box either
     * sets the first spec or swaps the old code for the new one in currentV.
     */
    private class OnSSChkClickEvent1 implements SingleSelectCheckBoxs.OnSelectListener {
        @Override
        public void onSelect(int position) {
            if (position == -1) {
                propStatus[0] = 0;
                // Deselecting removes the last chosen spec's code, e.g. 101 (S+Red) becomes 100;
                // the clamp keeps currentV from going negative.
                currentV = currentV - pMap1.get(prop1Key);
                if (currentV < 0) currentV = 0;
            } else {
                View view = prop1.getItemView(position);
                CheckBox chk = view.findViewById(R.id.single_select_chk);
                // An unchecked box changes no state; only the refresh runs.
                if (chk.isChecked()) {
                    if (propStatus[0] == 0) {
                        propStatus[0] = 1;
                        prop1Key = chk.getText().toString();
                        currentV = currentV + pMap1.get(prop1Key);
                    } else {
                        propStatus[0] = 1;
                        // Switching specs swaps codes, e.g. S→M turns 101 into 101−1+2 = 102.
                        currentV = currentV - pMap1.get(prop1Key);
                        prop1Key = chk.getText().toString();
                        currentV = currentV + pMap1.get(prop1Key);
                    }
                }
            }
            refreshSKUField();
        }
    }

    /**
     * Color listener; it works like the spec listener, using pMap2 and propStatus[1].
     */
    private class OnSSChkClickEvent2 implements SingleSelectCheckBoxs.OnSelectListener {
        @Override
        public void onSelect(int position) {
            if (position == -1) {
                propStatus[1] = 0;
                currentV = currentV - pMap2.get(prop2Key);
                if (currentV < 0) currentV = 0;
            } else {
                View view = prop2.getItemView(position);
                CheckBox chk = view.findViewById(R.id.single_select_chk);
                if (chk.isChecked()) {
                    if (propStatus[1] == 0) {
                        propStatus[1] = 1;
                        prop2Key = chk.getText().toString();
                        currentV = currentV + pMap2.get(prop2Key);
                    } else {
                        propStatus[1] = 1;
                        currentV = currentV - pMap2.get(prop2Key);
                        prop2Key = chk.getText().toString();
                        currentV = currentV + pMap2.get(prop2Key);
                    }
                }
            }
            refreshSKUField();
        }
    }

    /**
     * Taste listener; it works like the spec listener, using pMap3 and propStatus[2].
     */
    private class OnSSChkClickEvent3 implements SingleSelectCheckBoxs.OnSelectListener {
        @Override
        public void onSelect(int position) {
            if (position == -1) {
                propStatus[2] = 0;
                currentV = currentV - pMap3.get(prop3Key);
                if (currentV < 0) currentV = 0;
            } else {
                View view = prop3.getItemView(position);
                CheckBox chk = view.findViewById(R.id.single_select_chk);
                if (chk.isChecked()) {
                    if (propStatus[2] == 0) {
                        propStatus[2] = 1;
                        prop3Key = chk.getText().toString();
                        currentV = currentV + pMap3.get(prop3Key);
                    } else {
                        propStatus[2] = 1;
                        currentV = currentV - pMap3.get(prop3Key);
                        prop3Key = chk.getText().toString();
                        currentV = currentV + pMap3.get(prop3Key);
                    }
                }
            }
            refreshSKUField();
        }
    }

    /**
     * 1$ prop1Val 100$ prop2Val 10000$ prop3Val
     * 0 - > NO_CLICK 1 -> SELECTED 2 -> OUTSTOCK
     */

    private void refreshSKUField() {
        // The chosen groups as a bit mask with the weights used for neededStatus; e.g. spec and
        // color chosen gives 1 + 2 = 3. It picks which groups are re-marked: a value stays
        // selectable (0) only if skuMap holds its code combined with the current choices,
        // otherwise it gets 2.
        int status = propStatus[0] * 1 + propStatus[1] * 2 + propStatus[2] * 4;
        switch (status) {
            // Nothing chosen: every option returns to selectable.
            case 0:
                Iterator<String> propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    propMap1.put(propList1.next(), 0);
                }
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    propMap2.put(propList1.next(), 0);
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    propMap3.put(propList1.next(), 0);
                }
                prop1.setData(propMap1, 36);
                prop2.setData(propMap2, 36);
                prop3.setData(propMap3, 36);
                break;
            // Only a spec chosen: each color or taste is selectable if spec+value is a known key,
            // e.g. 1 + 100 = 101 exists for S/Red.
            case 1:
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val = pMap2.get(key);
                    if (skuMap.containsKey(currentV + val)) {
                        propMap2.put(key, 0);
                    } else {
                        propMap2.put(key, 2);
                    }
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val = pMap3.get(key);
                    if (skuMap.containsKey(currentV + val)) {
                        propMap3.put(key, 0);
                    } else {
                        propMap3.put(key, 2);
                    }
                }
                prop2.setData(propMap2, 36);
                prop3.setData(propMap3, 36);
                break;
            // Only a color chosen: specs and tastes are checked against currentV, the color code,
            // in the same way.
            case 2:
                propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val1 = pMap1.get(key);
                    if (skuMap.containsKey(currentV + val1)) {
                        propMap1.put(key, 0);
                    } else {
                        propMap1.put(key, 2);
                    }
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val1 = pMap3.get(key);
                    if (skuMap.containsKey(currentV + val1)) {
                        propMap3.put(key, 0);
                    } else {
                        propMap3.put(key, 2);
                    }
                }
                prop1.setData(propMap1, 36);
                prop3.setData(propMap3, 36);
                break;
            // Spec and color chosen: both stay marked 1, and each other spec is checked against
            // the chosen color alone (and each color against the chosen spec), so the user can
            // switch within a group.
            case 3:
                int selected1 = pMap1.get(prop1Key);
                int selected2 = pMap2.get(prop2Key);
                propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop1Key)) {
                        propMap1.put(key, 1);
                    } else {
                        int val1 = pMap1.get(key);
                        if (skuMap.containsKey(selected2 + val1)) {
                            propMap1.put(key, 0);
                        } else {
                            propMap1.put(key, 2);
                        }
                    }
                }
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop2Key)) {
                        propMap2.put(key, 1);
                    } else {
                        int val1 = pMap2.get(key);
                        if (skuMap.containsKey(selected1 + val1)) {
                            propMap2.put(key, 0);
                        } else {
                            propMap2.put(key, 2);
                        }
                    }
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val1 = pMap3.get(key);
                    // A taste must pair with the spec, with the color, and with both together
                    // (currentV + taste).
                    if (skuMap.containsKey(val1 + selected1) && skuMap.containsKey(val1 + selected2)
                            && skuMap.containsKey(currentV + val1)) {
                        propMap3.put(key, 0);
                    } else {
                        propMap3.put(key, 2);
                    }
                }
                prop1.setData(propMap1, 36);
                prop2.setData(propMap2, 36);
                prop3.setData(propMap3, 36);
                break;
            // Only a taste chosen: specs and colors are checked against currentV, the taste code.
            case 4:
                propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val = pMap1.get(key);
                    if (skuMap.containsKey(currentV + val)) {
                        propMap1.put(key, 0);
                    } else {
                        propMap1.put(key, 2);
                    }
                }
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val = pMap2.get(key);
                    if (skuMap.containsKey(currentV + val)) {
                        propMap2.put(key, 0);
                    } else {
                        propMap2.put(key, 2);
                    }
                }
                prop1.setData(propMap1, 36);
                prop2.setData(propMap2, 36);
                break;
            // Spec and taste chosen; here selected1 holds the taste code and selected2 the spec
            // code, and colors must match each and both.
            case 5:
                selected1 = pMap3.get(prop3Key);
                selected2 = pMap1.get(prop1Key);
                propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop1Key)) {
                        propMap1.put(key, 1);
                    } else {
                        int val = pMap1.get(key);
                        if (skuMap.containsKey(val + selected1)) {
                            propMap1.put(key, 0);
                        } else {
                            propMap1.put(key, 2);
                        }
                    }
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop3Key)) {
                        propMap3.put(key, 1);
                    } else {
                        int val = pMap3.get(key);
                        if (skuMap.containsKey(val + selected2)) {
                            propMap3.put(key, 0);
                        } else {
                            propMap3.put(key, 2);
                        }
                    }
                }
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val = pMap2.get(key);
                    if (skuMap.containsKey(val + selected1) && skuMap.containsKey(val + selected2)
                            && skuMap.containsKey(currentV + val)) {
                        propMap2.put(key, 0);
                    } else {
                        propMap2.put(key, 2);
                    }
                }
                prop1.setData(propMap1, 36);
                prop2.setData(propMap2, 36);
                prop3.setData(propMap3, 36);
                break;
            // Color and taste chosen; selected1 is the color code, selected2 the taste code, and
            // specs must match each and both.
            case 6:
                selected1 = pMap2.get(prop2Key);
                selected2 = pMap3.get(prop3Key);
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop2Key)) {
                        propMap2.put(key, 1);
                    } else {
                        int val = pMap2.get(key);
                        if (skuMap.containsKey(val + selected2)) {
                            propMap2.put(key, 0);
                        } else {
                            propMap2.put(key, 2);
                        }
                    }
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop3Key)) {
                        propMap3.put(key, 1);
                    } else {
                        int val = pMap3.get(key);
                        if (skuMap.containsKey(val + selected1)) {
                            propMap3.put(key, 0);
                        } else {
                            propMap3.put(key, 2);
                        }
                    }
                }
                propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    int val = pMap1.get(key);
                    if (skuMap.containsKey(val + selected1) && skuMap.containsKey(val + selected2)
                            && skuMap.containsKey(currentV + val)) {
                        propMap1.put(key, 0);
                    } else {
                        propMap1.put(key, 2);
                    }
                }
                prop1.setData(propMap1, 36);
                prop2.setData(propMap2, 36);
                prop3.setData(propMap3, 36);
                break;
            // All three chosen: each other value in a group must pair with the two selections from
            // the other groups.
            case 7:
                selected1 = pMap1.get(prop1Key);
                selected2 = pMap2.get(prop2Key);
                int selected3 = pMap3.get(prop3Key);
                propList1 = propMap1.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop1Key)) {
                        propMap1.put(key, 1);
                    } else {
                        int val = pMap1.get(key);
                        if (skuMap.containsKey(val + selected3) && skuMap.containsKey(val + selected2)) {
                            propMap1.put(key, 0);
                        } else {
                            propMap1.put(key, 2);
                        }
                    }
                }
                propList1 = propMap2.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop2Key)) {
                        propMap2.put(key, 1);
                    } else {
                        int val = pMap2.get(key);
                        if (skuMap.containsKey(val + selected1) && skuMap.containsKey(val + selected3)) {
                            propMap2.put(key, 0);
                        } else {
                            propMap2.put(key, 2);
                        }
                    }
                }
                propList1 = propMap3.keySet().iterator();
                while (propList1.hasNext()) {
                    String key = propList1.next();
                    if (StringUtils.equals(key, prop3Key)) {
                        propMap3.put(key, 1);
                    } else {
                        int val = pMap3.get(key);
                        if (skuMap.containsKey(val + selected1) && skuMap.containsKey(val + selected2)) {
                            propMap3.put(key, 0);
                        } else {
                            propMap3.put(key, 2);
                        }
                    }
                }
                prop1.setData(propMap1, 36);
                prop2.setData(propMap2, 36);
                prop3.setData(propMap3, 36);
                break;
        }

        // Any selection change resets the quantity to 1 and then resolves the variant from
        // currentV.
        currentPropIdx = this.isSelectFinished();
        cnt.setText(String.valueOf(1));
        goods.goods.goodsCnt = 1;
        if (currentPropIdx != -1) {
            priceFixed = true;
            // Stock of the resolved variant minus carted units of its "goodsCode&goodsPropId" key,
            // clamped at 0, e.g. "8" with 2 carted gives 6.
            goodsCount = Integer.parseInt(goods.goodsPropList.get(currentPropIdx).goodsCount) -
                    this.getGoodsInCartCount(goods.goods.goodsCode + "&" +
                            goods.goodsPropList.get(currentPropIdx).goodsPropId);
            goodsCount = goodsCount < 0 ? 0 : goodsCount;
            productCnt.setText("库存" + String.valueOf(goodsCount));
        } else {
            // No complete variant: price stays unfixed and stock unknown, which disables
            // add-to-cart.
            priceFixed = false;
            goodsCount = 0;
            productCnt.setText("库存");
        }
        handlePriceChange();
    }

    /**
     * Index of the resolved variant in goodsPropList, or -1; it is only used for prices while
     * priceFixed is true.
     */
    private int currentPropIdx;
    /**
     * return
     * -1 not selected yet
     * 0-n
     */
    private int isSelectFinished() {
        // Looks currentV up in skuMap and accepts the index only if the chosen groups match
        // exactly the groups that variant uses. Example: only S chosen gives key 1 → variant 0,
        // but status 1 ≠ neededStatus 3, so the result is -1. S plus Red gives key 101 → 0 with
        // status 3, so the result is 0.
        int result = -1;
        Integer found = skuMap.get(currentV);
        int idx = found == null ? -1 : found;
        if (idx != -1) {
            int currentStatus = propStatus[0] * 1 + propStatus[1] * 2 + propStatus[2] * 4;
            int gStatus = goods.goodsPropList.get(idx).neededStatus;
            if (currentStatus != gStatus) idx = -1;
        }
        result = idx;
        return result;
    }

    /** tool methods */

    public int dip2px(float dipValue) {
        // Converts dp to pixels, rounding to nearest; e.g. 20 dp at density 1.5 gives (int)(30 +
        // 0.5) = 30.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Parses each variant price as a double and tracks the min and max, seeded from the first
     * entry. Prices "12.5", "10", "15" give "10.0-15.0"; equal prices give one value such as
     * "10.0". It is only called with a non-empty list.
     */
    public String getPriceRange(ArrayList<GoodsInfo.GoodsPropList> goodsPropLists) {
        double max = 0;
        double min = 0;
        for (int i = 0; i < goodsPropLists.size(); i++) {
            double price = Double.parseDouble(goodsPropLists.get(i).goodsPrice);
            if (i == 0) {
                max = price;
                min = price;
            } else {
                min = price <= min ? price : min;
                max = price >= max ? price : max;
            }
        }
        if (min == max) return String.valueOf(min);
        else return min + "-" + max;
    }

    /**
     * Reads the stored "userInfo" JSON and takes user.userId into id; on a JSON error it prints
     * the stack trace and leaves id as it was.
     */
    private void getUserInfo() {
        String userInfo = InformationUtil.getCommonStorageData(this, "userInfo");
        try {
            JSONObject json = new JSONObject(userInfo);
            JSONObject userJson = json.getJSONObject("user");
            this.id = userJson.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
