/*
 * Shows the vehicles heading to a stop, one list row per map, giving plate number, estimated
 * minutes to arrival and distance. getView inflates bus_list_item only when no recycled row is
 * given and caches its views in a ViewHolder kept in the row's tag, so later rows only rebind
 * text.
 */
package com.norvitia.traffic.activity.bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvitia.traffic.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Type Name: BusWaitListAdapter  <br/>
 */
public class BusWaitListAdapter extends BaseAdapter
{

    private LayoutInflater mInflater;

    private Context mContext;

    private String TAG = BusWaitListAdapter.class.getSimpleName();

    private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

    public  BusWaitListAdapter(Context context, List<Map<String,Object>> list)
    {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        // Keeps the caller's list itself, not a copy, so the caller's changes show once the
        // adapter is refreshed.
        this.list = list;
    }

    public final class ViewHolder
    {
        public ImageView img;

        public TextView tv_carNum;
        public TextView tv_time;
        public TextView tv_station;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder holder = null;
        if (convertView == null)
        {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.bus_list_item, null);
            holder.img = (ImageView) convertView.findViewById(R.id.pic_img);
            holder.tv_carNum= (TextView) convertView.findViewById(R.id.tv_carNum);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_station = (TextView) convertView.findViewById(R.id.tv_station);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each map must hold VEH_PLATE, integer waitTime and waitLength, and a non-null TIMEDT; a
        // missing number fails on unboxing.
        Map<String,Object> map = list.get(position);

        holder.tv_carNum.setText((String) map.get("VEH_PLATE") + " ");
        int temSecound = (Integer) map.get("waitTime");
        // Rounds seconds up to whole minutes, with zero shown as 1: 120 gives 2, 121 gives 3, 0
        // gives 1.
        int temTime = (temSecound!=0 &temSecound%60==0) ? temSecound/60 :temSecound/60+1;
        holder.tv_time.setText(" 约" + temTime +"分钟到达");
        int temLength = (Integer) map.get("waitLength");
        String TIMEDT = map.get("TIMEDT").toString();
        holder.tv_station.setText(TIMEDT+"距本站约 "+temLength+" 米");
        return convertView;
    }
}
