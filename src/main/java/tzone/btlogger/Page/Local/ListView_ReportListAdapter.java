/*
 * Adapter for a list of saved reports backed by the public items list. Each row shows a 1-based
 * index, the ReportID, a shortened name, a creation time shifted to the app's timezone and a
 * status icon. Tapping a row opens ReportActivity with the ReportID under "ID". A long press asks
 * for confirmation, deletes the report through ReportHelper and then calls
 * ListViewCallBack.OnDeleted if a callback was given. Add replaces the whole list and keeps only
 * the first report for each ReportID.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.OBVANIA.Bluetooth.Utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

public class ListView_ReportListAdapter extends BaseAdapter {
    private LayoutInflater _Inflater;
    public List<Report> items;
    private Activity _Activity;
    private ReportListActivity.ListViewCallBack _ListViewCallBack;
    /**
     * The callback may be null; delete then still works, but nothing is told about it.
     */
    public ListView_ReportListAdapter(Activity context, ReportListActivity.ListViewCallBack listViewCallBack) {
        this._Activity=context;
        items=new ArrayList<Report>();
        this._Inflater=context.getLayoutInflater();
        this._ListViewCallBack=listViewCallBack;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the row view and its ViewHolder tag when one is passed in. Both listeners are set
     * again on every bind, so they always use the report at this position. Any exception makes it
     * return null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final Report item = items.get(position);
            ViewHolder _ViewHolder;
            if (convertView == null) {
                _ViewHolder = new ViewHolder();
                convertView = _Inflater.inflate(R.layout.control_report_list, null);

                _ViewHolder.labID=(TextView)convertView.findViewById(R.id.labID);
                _ViewHolder.labReportID2=(TextView)convertView.findViewById(R.id.labReportID2);
                _ViewHolder.labName2=(TextView)convertView.findViewById(R.id.labName2);
                _ViewHolder.labCreateTime2=(TextView)convertView.findViewById(R.id.labCreateTime2);
                _ViewHolder.imgStatus=(ImageView)convertView.findViewById(R.id.imgStatus);

                convertView.setTag(_ViewHolder);
            }
            else{
                _ViewHolder = (ViewHolder) convertView.getTag();
            }

            _ViewHolder.labID.setText((position+1)+"");
            _ViewHolder.labReportID2.setText(item.ReportID+"");
            if(item.Name!=null) {
                // Names longer than 25 characters are cut. For example, a 30-character name shows
                // its first 25 characters followed by "...". A null name clears the label so a
                // recycled row does not keep old text.
                if (item.Name.length() > 25) {
                    _ViewHolder.labName2.setText(item.Name.substring(0, 25) + "...");
                } else {
                    _ViewHolder.labName2.setText(item.Name);
                }
            } else {
                _ViewHolder.labName2.setText("");
            }
            // CreateTime is shifted by AppConfig.Timezone hours before formatting.
            _ViewHolder.labCreateTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(item.CreateTime, AppConfig.Timezone),"yyyy-MM-dd HH:mm:ss"));

            // Set to the info icon first, because a recycled row may still show the success icon.
            // Any Status above zero replaces it with the success icon.
            _ViewHolder.imgStatus.setImageResource(R.mipmap.info);
            if(item.Status>0){
                _ViewHolder.imgStatus.setImageResource(R.mipmap.success);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(_Activity, ReportActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ID",item.ReportID);
                    intent.putExtras(bundle);
                    _Activity.startActivity(intent);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The negative button has no listener, so it only closes the dialog. The
                    // delete runs only from the positive button.
                    new AlertDialog.Builder(_Activity).setTitle(R.string.lan_174)
                            .setIcon(android.R.drawable.ic_delete)
                            .setMessage("ID:"+item.ReportID)
                            .setPositiveButton(R.string.lan_79,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ReportHelper _ReportHelper=new ReportHelper();
                                            _ReportHelper.Delete(item.ReportID);
                                            if(_ListViewCallBack!=null){
                                                // The list is not changed here; the callback is the
                                                // only notice that a report was deleted.
                                                _ListViewCallBack.OnDeleted();
                                            }
                                        }
                                    }).setNegativeButton(R.string.lan_5, null).show();
                    return true;
                }
            });


        }
        catch (Exception ex){
            return null;
        }
        return convertView;
    }

    public final class ViewHolder{
        public TextView labID;
        public TextView labReportID2;
        public TextView labName2;
        public TextView labCreateTime2;
        public ImageView imgStatus;
        public ViewHolder(){

        }
    }

    /**
     * Clears the list first, so each call replaces the contents rather than adding to them.
     * ReportIDs are compared with null taken into account, so two null IDs count as equal. For
     * example, IDs [A, B, A, null, null] leave [A, B, null]. An exception partway through is
     * swallowed and keeps only the reports added so far.
     */
    public void Add(List<Report> items){
        try{
            this.items.clear();
            for(int i=0;i<items.size();i++){
                Report item=items.get(i);
                boolean IsExist=false;
                for(int j=0;j<this.items.size();j++){
                    String existingID=this.items.get(j).ReportID;
                    if(item.ReportID==null?existingID==null:item.ReportID.equals(existingID)){
                        IsExist=true;
                    }
                }
                if(!IsExist){
                    this.items.add(item);
                }
            }
        }
        catch (Exception ex){
        }
    }

}
