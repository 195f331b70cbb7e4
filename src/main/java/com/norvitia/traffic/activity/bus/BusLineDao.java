/*
 * Stores the bus-line search history in the local busline table created by BusLineHelper: query
 * reads every row into BusLine objects, insert appends one row and delete removes rows by line
 * number and direction. Each method gets its own database from the shared helper and closes it
 * before returning, so no connection stays open between calls.
 */
package com.norvitia.traffic.activity.bus;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norvitia.traffic.model.BusLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交查询记录
 */
public class BusLineDao
{
    /**
     * Created once per DAO; it supplies a database handle to each method call.
     */
    private BusLineHelper helper = null;
    
    public BusLineDao(Context context)
    {
        helper = new BusLineHelper(context);
    }
    
    public List<BusLine> query()
    {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<BusLine> buslines = new ArrayList<BusLine>();
        try
        {
            db = helper.getReadableDatabase();
            c = db.rawQuery("SELECT * FROM busline", null);
            buslines = new ArrayList<BusLine>();
            while (c.moveToNext())
            {
                // Columns are read by position, so indexes 0 to 3 must follow the column order in
                // BusLineHelper's CREATE TABLE: buslinenum, direction, stationbStart, stationbEnd.
                BusLine busline = new BusLine(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
                buslines.add(busline);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null && !c.isClosed())
            {
                c.close();
            }
            if (db != null && db.isOpen())
            {
                db.close();
            }
        }
        // Never null: on a failure the caller gets the rows read before the error, possibly none.
        return buslines;
    }
    
    public synchronized void insert(BusLine busline)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        try
        {
            // The table has no unique key, so saving the same line and direction twice stores two
            // rows.
            db.execSQL("INSERT INTO busline" + "(buslinenum,direction,stationbStart,stationbEnd)" + " VALUES(?,?,?,?)",
                    new Object[] { busline.getBuslinenum(), busline.getDirection(), busline.getStationbStart(), busline.getStationbEnd() });
        }
        catch (SQLException e)
        {
            
            e.printStackTrace();
        }
        finally
        {
            if (db != null && db.isOpen())
            {
                db.close();
            }
        }
    }
    
    public void delete(String buslinenum, String direction)
    {
        SQLiteDatabase db = null;
        try
        {
            db = helper.getWritableDatabase();
            // Removes every row whose number and direction both match, duplicates included;
            // matching nothing is not an error.
            db.execSQL("DELETE FROM busline WHERE buslinenum=? AND direction=?", new Object[] { buslinenum, direction });
        }
        catch (SQLException e)
        {
            
            e.printStackTrace();
        }
        finally
        {
            if (db != null && db.isOpen())
            {
                db.close();
            }
        }
    }
}
