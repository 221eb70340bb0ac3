/*
 * The response shared by the reported-event and assigned-event list calls: the base fields plus a
 * list that stays null until set.
 */
package com.hp.android.tanggang.model;

import java.util.ArrayList;

public class ResponseListTakeReadily extends ResponseBase {

    private ArrayList<TakeReadily> list;

    public ArrayList<TakeReadily> getList() {
        return list;
    }

    public void setList(ArrayList<TakeReadily> list) {
        this.list = list;
    }

}
