/*
 * Keeps the signed-in user's session ID, name and email in static fields and persists them as
 * three UTF-8 lines in UserSession.dat under the app's internal files directory. InitConfig logs
 * the temp folder path and reloads the fields through GetUserSessionID, SetUserSessionID writes
 * the current fields back, and Logout clears them and deletes the file. Each session method
 * swallows its exceptions, so callers get no signal of failure.
 */
package tzone.btlogger;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AppSession {
  public static String UserSessionID = null;
  public static String UserName = null;
  public static String Email = null;
  /**
   * Evaluated once at class load from the external storage root, and ends with a separator so file
   * names can be appended directly.
   */
  public static String TempFolderPath = Environment.getExternalStorageDirectory() + File.separator +"TZ_BTLogger" + File.separator;

  public static void InitConfig(Context context){
    Log.i("AppSession","TempFolderPath:" + TempFolderPath);
    GetUserSessionID(context);
  }
  public static void GetUserSessionID(Context context){
    try {
      List<String> previousUserSession = ReadFile(context.getFilesDir() + File.separator + "UserSession.dat");
      // Fields change only when at least three lines were read, so fewer lines keep the previous
      // values. A missing file makes ReadFile return null, and the exception thrown by size()
      // lands in the empty catch, which also keeps the previous values.
      if(previousUserSession.size() >= 3) {
        UserSessionID = previousUserSession.get(0);
        UserName = previousUserSession.get(1);
        Email = previousUserSession.get(2);
      }
    }
    catch (Exception ex){

    }
  }
  public static void SetUserSessionID(Context context){
    try{
      // Line order must match what GetUserSessionID reads: ID, then name, then email. A null field
      // is written as the text "null" and would be read back as that string.
      SaveFile(context.getFilesDir() + File.separator + "UserSession.dat",UserSessionID+ "\n" +UserName +"\n" +Email);
    }
    catch (Exception ex){
    }
  }
  public static void Logout(Context context){
    try{
      UserSessionID = null;
      UserName = null;
      Email = null;
      DeleteFile(context.getFilesDir() + File.separator + "UserSession.dat");
    }
    catch (Exception ex){
    }
  }
  public static List<String> ReadFile(String path) {
    try {
      File file = new File(path);
      // Returns null rather than an empty list for a missing path or a directory, and also when
      // opening or reading throws.
      if (file.isFile() && file.exists())
      {
        InputStreamReader read = new InputStreamReader(new FileInputStream(file), "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(read);
        List<String> contentList = new ArrayList<String>();
        String lineTxt = null;
        while ((lineTxt = bufferedReader.readLine()) != null) {
          contentList.add(lineTxt);
        }
        read.close();
        return contentList;
      }
    } catch (Exception e) {
    }
    return null;
  }

  public static boolean SaveFile(String path,String contentToWrite) {
    try {
      // FileOutputStream truncates an existing file, so each save replaces the whole content.
      OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
      out.write(contentToWrite);
      out.flush(); // 把缓存区内容压入文件
      out.close(); // 最后记得关闭文件
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static void DeleteFile(String path) {
    try {
      File file = new File(path);
      if(file.isFile() && file.exists())
        file.delete();
    } catch (Exception e) {

    }
  }
}
