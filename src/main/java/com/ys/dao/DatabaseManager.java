/*
 * Copies a prebuilt SQLite file from the raw resource R.raw.yswl_local into DB_PATH when no file
 * named DB_NAME is there yet. The file name matches DBAdapter.DB_NAME, so DBHelper uses this copy
 * when DB_PATH is the app's databases directory. If a file already exists at that path, for
 * example one DBHelper created earlier, the copy is skipped.
 */
package com.ys.dao;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ys.common.Common;
import com.elmerix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseManager {
	//data/data/包名/databases
	public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + "com.elmerix" + "/databases";
   
    public static final String PACKAGE_NAME = "com.elmerix";  
    public static final String DB_NAME = "yswl_local.db"; // 保存的数据库文件名  
    
    /**
     * Size in bytes of the chunk read from the resource on each pass of the copy loop.
     */
    private final int BUFFER_SIZE = 400000;

    private Context context;

    public DatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * 初始化数据库
     */
    public void initDB() {
        try {
            String databaseFilename = DB_PATH + "/" + DB_NAME;
            
            File dir = new File(DB_PATH);
                       
            // The copy runs whenever the database file is missing, whether or not the directory
            // was already there.
            boolean exists=true;
            if(!dir.exists()){
            	dir.mkdirs();
            }
            File f=new File(databaseFilename);
            // Only a missing database file triggers the copy; an existing file is never
            // overwritten.
            if(!f.exists()) exists=false;
            // 读取原始资源中的数据库文件，保存到应用程序目录
            if (!exists) {
                InputStream stream = context.getResources().openRawResource(R.raw.yswl_local);
                FileOutputStream outputStream = new FileOutputStream(databaseFilename);

                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at the end of the stream, which ends the loop; each chunk writes
                // only the count bytes actually read.
                while ((count = stream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }

                outputStream.close();
                stream.close();
                // Runs only after a full copy, writing "1" under key "version" in "code" through
                // Common.editPre.
                Common.editPre(context, "code", "version", "1");
            }
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();
        }
    }
}
