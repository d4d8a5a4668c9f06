/*
 * Adapter for a list of devices being synced. Each row shows a device's name, MAC address, SN,
 * temperature, humidity and sync progress. _DeviceList_Status is a list of {MacAddress, status,
 * progress} string arrays kept at the same indexes as _DeviceList, and getView reads it by row
 * position. The two UpdateStatus overloads write into it, one by MAC address and one by index.
 * Delete removes the same index from both lists so they stay aligned.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class ListView_SyncDeviceListAdapter extends BaseAdapter {
    private LayoutInflater _Inflater;
    private Activity _Activity;
    public List<Device> _DeviceList;
    public List<String[]> _DeviceList_Status;
    /**
     * Keeps the caller's list object itself, so removals through Delete also change the caller's
     * list. The status list is built once, so devices added to deviceList later have no status
     * row.
     */
    public ListView_SyncDeviceListAdapter(Activity activity, List<Device> deviceList) {
        _Activity=activity;
        _DeviceList=deviceList;
        this._Inflater=activity.getLayoutInflater();
        //进度对比集合
        _DeviceList_Status=new ArrayList<>();
        for(int i=0;i<_DeviceList.size();i++){
            String[] statuses={
                _DeviceList.get(i).MacAddress
                ,"0"
                ,"0"
            };
            //1:异常
            //0:初始化
            //大于0:进度 100为完成
            _DeviceList_Status.add(statuses);
        }
    }

    @Override
    public int getCount() {
        return _DeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return _DeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the row view and its ViewHolder tag when one is passed in. Missing values display as
     * "--", and a temperature or humidity of -1000 counts as missing. Failures are logged, and the
     * view is returned even when it is only partly filled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final Device device=_DeviceList.get(position);
            ViewHolder _ViewHolder;
            if (convertView == null) {
                _ViewHolder = new ViewHolder();
                convertView = _Inflater.inflate(R.layout.control_sync_device_list, null);
                _ViewHolder.txtIndex=(TextView)convertView.findViewById(R.id.txtIndex);
                _ViewHolder.txtName=(TextView)convertView.findViewById(R.id.txtName);
                _ViewHolder.txtMacAddress=(TextView)convertView.findViewById(R.id.txtMacAddress);
                _ViewHolder.txtSN=(TextView)convertView.findViewById(R.id.txtSN);
                _ViewHolder.layoutTemperature=(LinearLayout)convertView.findViewById(R.id.layoutTemperature);
                _ViewHolder.txtTemperature=(TextView)convertView.findViewById(R.id.txtTemperature);
                _ViewHolder.txtHumidity=(TextView)convertView.findViewById(R.id.txtHumidity);
                _ViewHolder.txtProgress=(TextView)convertView.findViewById(R.id.txtProgress);
                convertView.setTag(_ViewHolder);
            }
            else{
                _ViewHolder = (ViewHolder) convertView.getTag();
            }

            _ViewHolder.txtIndex.setText((position+1)+"");

            String Name="--";
            if(device.Name!=null&&!device.Name.equals("")){
                Name=device.Name;
            }
            _ViewHolder.txtName.setText(Name);
            _ViewHolder.txtMacAddress.setText(device.MacAddress);

            String SN="--";
            if(device.SN!=null&&!device.SN.isEmpty()){
                SN=device.SN;
            }
            _ViewHolder.txtSN.setText(SN);

            String Temperature="-- ";
            if(device.Temperature!=-1000){
                TemperatureUnitUtil unitUtil=new TemperatureUnitUtil(device.Temperature);
                Temperature=unitUtil.GetStringTemperature(AppConfig.TemperatureUnit);
            }
            _ViewHolder.txtTemperature.setText(Temperature);

            String Humidity="--";
            // Shown with one decimal and a space before "%".
            if(device.Humidity!=-1000){
                Humidity=StringUtil.ToString(device.Humidity,1)+" %";
            }
            _ViewHolder.txtHumidity.setText(Humidity);

            //进度显示
            try{
                String[] statuses=_DeviceList_Status.get(position);
                int Status=Integer.parseInt(statuses[1]);
                int Progress=Integer.parseInt(statuses[2]);
                _ViewHolder.txtProgress.setTextColor(Color.parseColor("#808080"));
                // Status 1 shows a red "X" and status 2 shows "√". Any other status shows the
                // progress as a percentage when it is above zero, and "--" otherwise.
                if(Status==1){
                    _ViewHolder.txtProgress.setText("X");
                    _ViewHolder.txtProgress.setTextColor(Color.RED);
                }else if(Status==2){
                    _ViewHolder.txtProgress.setText("√");
                }else {
                    if(Progress>0){
                        _ViewHolder.txtProgress.setText(Progress+"%");
                    }else{
                        _ViewHolder.txtProgress.setText("--");
                    }
                }
            }catch (Exception ex){
                Log.e("SyncDeviceListAdapter","getView status=> ex:"+ex.toString());
            }
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter","getView => ex:"+ex.toString());
        }
        return convertView;
    }

    public final class ViewHolder{
        public TextView txtIndex;
        public TextView txtName;
        public TextView txtMacAddress;
        public TextView txtSN;
        public LinearLayout layoutTemperature;
        public TextView txtTemperature;
        public TextView txtHumidity;
        public TextView txtProgress;
        public ViewHolder(){
        }
    }

    /**
     * Changes only the first entry whose MAC address matches; an unknown address changes nothing.
     * The status and progress are stored as strings, which getView parses back to ints.
     */
    public void UpdateStatus(String MacAddress,int Status,int Progress){
        try{
            for(int i=0;i<_DeviceList_Status.size();i++){
                String[] statuses=_DeviceList_Status.get(i);
                if(statuses[0].equals(MacAddress)){
                    statuses[1]=""+Status;
                    statuses[2]=""+Progress;
                    _DeviceList_Status.set(i,statuses);
                    return;
                }
            }
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter","UpdateStatus => ex:"+ex.toString());
        }
    }

    /**
     * The list is read by index, one value per device, and each value sets both status and
     * progress. For example, [-1, 45, 100] gives a red "X", "45%" and "√". If the list is longer
     * than the status list, the extra index throws; the error is logged, and entries already
     * updated are kept.
     */
    public void UpdateStatus(List<Integer> lstStatus){
        try{
            for(int i=0;i<lstStatus.size();i++){
                String[] statuses=_DeviceList_Status.get(i);
                int Progress=lstStatus.get(i);
                if(Progress<0){
                    //1:异常
                    //0:初始化
                    statuses[1]="1";
                    statuses[2]="0";
                }else if(Progress==100){
                    //大于0:进度 100为完成
                    statuses[1]="2";
                    statuses[2]=""+Progress;
                }else{
                    statuses[1]="0";
                    statuses[2]=""+Progress;
                }
            }
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter","UpdateStatus => ex:"+ex.toString());
        }
    }

    /**
     * Both removals use the same index so the two lists stay aligned. An out-of-range index throws
     * before anything is removed, and the error is logged.
     */
    public void Delete(int index){
        try{
            _DeviceList.remove(index);
            _DeviceList_Status.remove(index);
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter","UpdateStatus => ex:"+ex.toString());
        }
    }
}
