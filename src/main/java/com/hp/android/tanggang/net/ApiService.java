/*
 * Declares the backend calls as a Retrofit interface. Each method POSTs its @Body object to a path
 * relative to the endpoint the adapter is built with. The parsed response is delivered to the
 * Callback asynchronously, so no method returns a value. The event update, delete and process
 * calls all take RequestTakeReadilyUpdate. Both event list calls take RequestUserId and share the
 * ResponseListTakeReadily shape.
 */
package com.hp.android.tanggang.net;

import com.hp.android.tanggang.model.RequestSendExpress;
import com.hp.android.tanggang.model.RequestTakeReadilyUpdate;
import com.hp.android.tanggang.model.RequestUserId;
import com.hp.android.tanggang.model.ResponseAddTakeReadily;
import com.hp.android.tanggang.model.ResponseBase;
import com.hp.android.tanggang.model.ResponseListAuto;
import com.hp.android.tanggang.model.ResponseListTakeReadily;
import com.hp.android.tanggang.model.TakeReadily;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Each method keeps the Callback as its last parameter with a void return, which is how Retrofit 1
 * recognises an asynchronous call. Changing either turns the method into a blocking call or makes
 * it invalid.
 */
public interface ApiService {

    /** 上报事件 */
    @POST("/cmn/takereadily/add")
    public void addReadily(@Body TakeReadily body, Callback<ResponseAddTakeReadily> cb);

    /** 获取上报了的事件列表 */
    @POST("/cmn/takereadily/list")
    public void getReadilyList(@Body RequestUserId request, Callback<ResponseListTakeReadily> cb);

    /** 修改上报的事件 */
    @POST("/cmn/takereadily/updateStatus")
    public void updateReadily(@Body RequestTakeReadilyUpdate requestTakeReadilyUpdate, Callback<ResponseBase> cb);

    /** 删除上报的事件 */
    @POST("/cmn/takereadily/delete")
    public void deleteReadily(@Body RequestTakeReadilyUpdate requestTakeReadilyUpdate, Callback<ResponseBase> cb);

    /** 获取分配的事件列表 */
    @POST("/cmn/takereadily/getAssignList")
    public void getAssignList(@Body RequestUserId request, Callback<ResponseListTakeReadily> responseListTakeReadilyCallback);

    /** 更新分配的事件 */
    @POST("/cmn/takereadily/updateProcess")
    public void updateReadilyProcess(@Body RequestTakeReadilyUpdate requestTakeReadilyUpdate, Callback<ResponseBase> cb);

    /** 车辆信息列表 */
    @POST("/auto/list")
    public void getAuto(@Body RequestUserId requestUserId, Callback<ResponseListAuto> responseListTakeReadilyCallback);

    /** 货运下单 */
    @POST("/exp/expoutexpress/sendExpress")
    public void sendExpress(@Body RequestSendExpress requestSendExpress, Callback<ResponseBase> cb);
    
}
