/*
 * Stores reports on external storage as one JSON body file per report plus a shared index file
 * named Report.dat, with one pipe-delimited line per report. Add writes the body and appends an
 * index line. Update and Delete rewrite the whole index, matching each line's first field against
 * the report ID. GetReportList parses the index with the newest entries first, and GetReport reads
 * a body back. The date-range overload of GetReport filters a report's records and recomputes its
 * statistics.
 */
package tzone.btlogger.Core;

import android.os.Environment;
import android.util.Log;

import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;

public class ReportHelper {

	/**
	 * Directory that holds every body file and the index; it ends in a separator, so file names
	 * are appended to it directly.
	 */
	private final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "Report" + File.separator;
	
	public ReportHelper()
	{
		
	}
	
	public boolean Add(Report model)
	{
		try
    	{
			// Returns false before touching any file when external storage is not mounted for
			// writing.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				return false;
			}
			
			File fi = new File(FilePath);
			if(!fi.exists())
			{
		    	fi.mkdir();
			}
			
			// Write Body
    		String bodyFile = FilePath + model.ReportID + ".dat";
    		// Serializes the whole Report, including its data records, and GetReport parses it
    		// back with the same library.
    		String text = JSON.toJSONString(model);
  		
			// Opened with append false, so an existing body with the same ID is replaced.
			FileOutputStream outDetail = new FileOutputStream(bodyFile, false);
			OutputStreamWriter outputWriterDetail = new OutputStreamWriter(outDetail,"UTF-8");
			
			outputWriterDetail.write(text);
			outputWriterDetail.flush();
			outputWriterDetail.close();
			outDetail.close();
			
			// Write Index
			String indexFile = FilePath + "Report.dat";
			
    		// Index line format is ID|Token|creation time in epoch milliseconds|Status, for
    		// example "R1|t|42|0".
    		String writeHeader =
    			model.ReportID + "|" + 
    			model.Token + "|" + 
    			model.CreateTime.getTime() + "|" +
    			model.Status;
    		writeHeader = writeHeader + "\n";
    		
    		// Opened with append true, so each Add puts one line at the end; GetReportList later
    		// reverses that order.
    		FileOutputStream out = new FileOutputStream(indexFile, true);
			OutputStreamWriter outputWriter = new OutputStreamWriter(out,"UTF-8");
			outputWriter.write(writeHeader);
			outputWriter.flush();
			outputWriter.close();
			out.close();
    		
			return true;
    	}
    	catch(Exception ex)
    	{
    		return false;
    	}
	}
	
	public void Update(Report model)
	{
		try
    	{
			// Write Body
    		String bodyFile = FilePath + model.ReportID + ".dat";
    		String text = JSON.toJSONString(model);
  		
			FileOutputStream outDetail = new FileOutputStream(bodyFile, false);
			OutputStreamWriter outputWriterDetail = new OutputStreamWriter(outDetail,"UTF-8");
			
			outputWriterDetail.write(text);
			outputWriterDetail.flush();
			outputWriterDetail.close();
			outDetail.close();
			
			// Write Index
			String indexFile = FilePath + "Report.dat";
			
			// Reads the whole index into a buffer sized by available() before rebuilding it.
			FileInputStream inIndex = new FileInputStream(indexFile);
    		int len = inIndex.available();
    		byte[] buf = new byte[len];
    		inIndex.read(buf);
    		String indexText = new String(buf,"UTF-8");
    		inIndex.close();
    		
    		String[] data = indexText.split("\\n");
    		String newHead = "";
    		
    		for(int i = 0; i < data.length; i++)
    		{
    			try
    			{
    				// Compares only the first pipe field, so every line carrying this ID is
    				// replaced by the new entry.
    				boolean tmpExists = (data[i].split("\\|"))[0].equals(model.ReportID);
    				// A rewritten line gains Name as a fifth field, which GetReportList picks up
    				// when it is present.
    				if (tmpExists)
    				{
    					// Write Index
    		    		newHead = newHead +
    		    			model.ReportID + "|" + 
    		    			model.Token + "|" + 
    		    			model.CreateTime.getTime() + "|" +
    		    			model.Status + "|" + model.Name + "\n";
    				}
    				else
    				{
    					newHead = newHead + data[i] + "\n";
    				}
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    		
    		// Overwrites the index with the rebuilt text, keeping the other lines in their
    		// original order.
    		FileOutputStream out = new FileOutputStream(indexFile, false);
			OutputStreamWriter outputWriter = new OutputStreamWriter(out,"UTF-8");
			outputWriter.write(newHead);
			outputWriter.flush();
			outputWriter.close();
			out.close();
    	}
    	catch(Exception ex)
    	{
    		
    	}
	}
	
	/**
	 * Loads the body, changes only Status, and rewrites the body and index through Update. If the
	 * report is missing, GetReport returns null, and the resulting exception is swallowed
	 * silently.
	 */
	public void UpdateStatus(String reportID,int newStatus) {
		try {
			Report model = GetReport(reportID);
			model.Status = newStatus;

			Update(model);
		} catch (Exception ex) {

		}
	}
	
	public boolean Delete(String reportID)
	{
		try
		{
			// Removes the body file if it exists, then rebuilds the index without lines whose
			// first field equals the ID. Any I/O failure returns false.
			String filePath = FilePath + reportID + ".dat";
			
			File f = new File(filePath);
			if(f.isFile() && f.exists())
			{
				f.delete();
			}
			
			// Write Index
			String indexFile = FilePath + "Report.dat";
			
			FileInputStream inIndex = new FileInputStream(indexFile);
    		int len = inIndex.available();
    		byte[] buf = new byte[len];
    		inIndex.read(buf);
    		String indexText = new String(buf,"UTF-8");
    		inIndex.close();
    		
    		String[] data = indexText.split("\\n");
    		String newHead = "";
    		
    		for(int i = 0; i < data.length; i++)
    		{
    			try
    			{
    				boolean tmpExists = (data[i].split("\\|"))[0].equals(reportID);
    				if (!tmpExists)
    				{
    					newHead = newHead + data[i] + "\n";
    				}
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    		
    		FileOutputStream out = new FileOutputStream(indexFile, false);
			OutputStreamWriter outputWriter = new OutputStreamWriter(out,"UTF-8");
			outputWriter.write(newHead);
			outputWriter.flush();
			outputWriter.close();
			out.close();
			
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Returns null when the index cannot be read. A line with fewer than four fields or unparsable
	 * numbers is skipped without error.
	 */
	public List<Report> GetReportList()
	{
		try
    	{
			String indexFile = FilePath + "Report.dat";
			FileInputStream inIndex = new FileInputStream(indexFile);
    		int len = inIndex.available();
    		byte[] buf = new byte[len];
    		inIndex.read(buf);
    		String indexText = new String(buf,"UTF-8");
    		inIndex.close();
    		
    		List<Report> ReportList = new ArrayList<Report>();
    		
    		String[] items = indexText.split("\\n");
    		for(int i = 0; i < items.length; i++)
    		{
    			try
    			{
    				Report model = new Report();
    				model.ReportID = (items[i].split("\\|"))[0];
    				model.Token = (items[i].split("\\|"))[1];
    				model.CreateTime = new Date(Long.parseLong((items[i].split("\\|"))[2]));
    				model.Status = Integer.parseInt((items[i].split("\\|"))[3]);
    				
    				// Only lines written by Update have the fifth Name field.
    				if ((items[i].split("\\|")).length > 4)
    				{
    					model.Name = (items[i].split("\\|"))[4];
    				}
    				
    				ReportList.add(model);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    		
    		// File order is oldest first, so reversing it puts the most recently appended reports
    		// first.
    		Collections.reverse(ReportList);
    		return ReportList;
    	}
    	catch(Exception ex)
    	{
    		Log.e("ReportHelper", "GetReportList ex:" + ex.toString());
    		return null;
    	}
	}
	
	/**
	 * Returns null if the body file is missing or its JSON cannot be parsed.
	 */
	public Report GetReport(String reportID)
	{
		try
    	{
			String filePath = FilePath + reportID + ".dat";
			FileInputStream inDetail = new FileInputStream(filePath);
			int size = inDetail.available();
			byte[] buffer = new byte[size];
			inDetail.read(buffer);
			String resultDetail = new String(buffer, "UTF-8");
			inDetail.close();
			
			return JSON.parseObject(resultDetail, Report.class);
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
	}
	
	/// Keeps only the records between beginDate and endDate and recomputes the statistics
	public Report GetReport(String reportID,Date beginDate,Date endDate)
	{
		try
		{
			Report model = GetReport(reportID);
			// If either bound is null, the stored report is returned without filtering.
			if (beginDate == null || endDate == null)
			{
				return model;
			}
			
			List<ReportData> dataList = new ArrayList<ReportData>();
			// -1000 marks "no value" both for these statistics and for individual readings;
			// resetting them makes the statistics reflect only the records in range.
			model.MaxTemp = model.MinTemp = model.AvgTemp = model.MaxHumidity = model.MinHumidity = model.AvgHumidity = -1000;
			
			double numTemp = 0;
			int numTempCount = 0;
			double numHumi = 0;
			int numHumiCount = 0;
			
			for(int i = 0; i < model.Data.size(); i++)
			{
				ReportData data = model.Data.get(i);
								
				// Both bounds are inclusive.
				if (data.RecordTime.getTime() >= beginDate.getTime() && data.RecordTime.getTime() <= endDate.getTime())
				{
					if (data.Temperature != -1000)
					{
						numTemp = numTemp + data.Temperature;
						numTempCount++;
						
						// The first valid reading seeds max and min, and later readings widen
						// them; temperatures 20, 18 and 25 give max 25, min 18 and a sum of 63
						// over 3 readings.
						if (model.MaxTemp == -1000)
						{
							model.MaxTemp = data.Temperature;
						}
						
						if (model.MinTemp == -1000)
						{
							model.MinTemp = data.Temperature;
						}
						
						if (data.Temperature > model.MaxTemp)
						{
							model.MaxTemp = data.Temperature;
						}
						
						if (data.Temperature < model.MinTemp)
						{
							model.MinTemp = data.Temperature;
						}
					}
					
					if (data.Humidity != -1000)
					{
						numHumi = numHumi + data.Humidity;
						numHumiCount++;
						
						if (model.MaxHumidity == -1000)
						{
							model.MaxHumidity = data.Humidity;
						}
						
						if (model.MinHumidity == -1000)
						{
							model.MinHumidity = data.Humidity;
						}
						
						if (data.Humidity > model.MaxHumidity)
						{
							model.MaxHumidity = data.Humidity;
						}
						
						if (data.Humidity < model.MinHumidity)
						{
							model.MinHumidity = data.Humidity;
						}
					}
					
					dataList.add(data);
				}
			}
			
			model.Data = dataList;
			// If no record falls in range, the statistics stay at -1000, and BeginTime and EndTime
			// keep their stored values.
			model.DataCount = dataList.size();
			
			if (dataList.size() > 0)
			{
				if (numTempCount > 0)
				{
					// The mean, for example 63 / 3 = 21.0, is passed through StringUtil.ToString
					// with argument 1 and parsed back to a double.
					model.AvgTemp = Double.parseDouble(StringUtil.ToString(numTemp / numTempCount, 1));
				}
				
				if (numHumiCount > 0)
				{
					model.AvgHumidity = Double.parseDouble(StringUtil.ToString(numHumi / numHumiCount, 1));
				}
				
				// Times are taken from the first and last kept records in list order, so they are
				// the earliest and latest only if Data is stored chronologically.
				model.BeginTime = dataList.get(0).RecordTime;
				model.EndTime = dataList.get(dataList.size() - 1).RecordTime;
			}
			
			return model;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}
