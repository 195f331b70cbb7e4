/*
 * Opens or creates busline.db at version 1 and, on first creation, defines the single busline
 * table of four text columns that BusLineDao reads and writes.
 */
package com.norvitia.traffic.activity.bus;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *公交查询记录数据库
 */
public class BusLineHelper extends SQLiteOpenHelper
{
    
    public BusLineHelper(Context context)
    {
        super(context, "busline.db", null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // All columns are TEXT with no key or constraint; their order fixes the indexes
            // BusLineDao.query reads.
            db.execSQL("CREATE TABLE busline(" + "buslinenum TEXT," + "direction TEXT," + "stationbStart TEXT," + "stationbEnd TEXT)");
            
        }
        catch (SQLException e)
        {
            
            e.printStackTrace();
        }
        finally
        {
            if (db.isOpen())
            {
            }
        }
        
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        
    }
    
}
