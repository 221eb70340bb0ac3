/*
 * Row adapter that turns a list of CarInsuranceInfoItem into rows of three text fields, with
 * alternating background colours and an optional check mark. The owner sets the list with
 * setDatalist and then calls notifyDataSetChanged; until a list is set, the adapter reports zero
 * rows. getView reuses recycled rows through a ViewHolder stored in each row view's tag.
 */
package com.hp.android.tanggang.car;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.tanggang.R;

import java.util.ArrayList;

public class CarInsuranceInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied. Changes the owner makes to this list appear after its next
     * notifyDataSetChanged.
     */
    private ArrayList<CarInsuranceInfoItem> dataList;

    public CarInsuranceInfoAdapter(Context context) {
        this.context = context;
    }

    public void setDatalist(ArrayList<CarInsuranceInfoItem> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList == null ? null : dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow position rather than the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only new rows are inflated and looked up; recycled rows get their cached views from the
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.car_insurance_info_item, null);
            viewHolder = new ViewHolder();
            viewHolder.llInfoBackground = convertView.findViewById(R.id.llInfoBackground);
            viewHolder.tvField1 = (TextView) convertView.findViewById(R.id.tvField1);
            viewHolder.tvField2 = (TextView) convertView.findViewById(R.id.tvField2);
            viewHolder.tvField3 = (TextView) convertView.findViewById(R.id.tvField3);
            viewHolder.ivCheck = convertView.findViewById(R.id.ivCheck);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 设置行背景
        if (position % 2 == 0) {
            viewHolder.llInfoBackground.setBackgroundColor(context.getResources().getColor(
                    R.color.car_insurance_item_bg_even));
        } else {
            viewHolder.llInfoBackground.setBackgroundColor(context.getResources().getColor(
                    R.color.car_insurance_item_bg_odd));
        }

        CarInsuranceInfoItem item = dataList.get(position);
        // 各个字段内容
        viewHolder.tvField1.setText(item.getField1());
        viewHolder.tvField2.setText(item.getField2());
        viewHolder.tvField3.setText(item.getField3());
        // INVISIBLE rather than GONE keeps the icon's space in unchecked rows too.
        if (item.isChecked()) {
            viewHolder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivCheck.setVisibility(View.INVISIBLE);
        }

        // Done after filling on both paths: new rows store their holder here, and recycled rows
        // store the same holder again.
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Caches a row's child views so that rebinding a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        private View llInfoBackground;
        private TextView tvField1;
        private TextView tvField2;
        private TextView tvField3;
        private View ivCheck;
    }
}
