/*
 * Stores at most one CallStat record in the persistent file "cur_call" using Java serialization.
 * saveCurCall replaces the stored bytes with a serialized copy, and loadLastCall turns them back
 * into a CallStat. clearCurCall hands the file to Utils.clearFileLocked. All three methods are
 * synchronized on the instance, so one CurrentCall never runs two of them at once.
 */
package com.yy.sdk.stat;

import android.content.Context;

import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class CurrentCall
{
	private static final String TAG = "lorlator-stat";
	private final Context mContext;
	
	private static final String FILE_NAME = "cur_call";
	
	public CurrentCall(Context context)
	{
		mContext = context;
	}
	
	public synchronized void saveCurCall(CallStat c)
	{
		ObjectOutputStream out = null;
        try
        {
        	// The whole record is serialized into memory first. If serialization throws,
        	// Utils.writeFileLocked is never reached and the file keeps its old content.
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	out = new ObjectOutputStream(baos);
        	
        	out.writeObject(new CallStat(c));
        	out.flush();
        	
        	byte[] stuff = baos.toByteArray();
        	
        	File file = Utils.getPersistentFile(mContext, FILE_NAME);
        	Utils.writeFileLocked(file, stuff);
        	Log.i(TAG, "CallStat saved, timestamp=" + c.timestamp);
        }
        catch (Exception e)
		{
			Log.e(TAG, "CallStat saving failed", e);
		}
        finally
        {
			if (out != null) 
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					Log.w(TAG, "close call stat file failed", e);
				}
			}
        }
	}
	
	public synchronized void clearCurCall()
	{
		File file = Utils.getPersistentFile(mContext, FILE_NAME);		
		Utils.clearFileLocked(file);
		Log.i(TAG, "last call record deleted.");
	}
	
	public synchronized CallStat loadLastCall()
	{
		File file = Utils.getPersistentFile(mContext, FILE_NAME);		
		ObjectInputStream in = null;
		boolean shouldDeleteFile = false;
		
        try
        {
        	byte[] buffer = Utils.readFileLocked(file);
        	// A null buffer returns null at once and leaves the file alone.
        	if (buffer == null) return null;
        	
        	ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        	in = new ObjectInputStream(bais);
        	
        	CallStat c = (CallStat)in.readObject();
        	Log.i(TAG, "CallStat loaded, timestamp=" + c.timestamp);
        	return c;
        }
        catch (IOException e)
        {
        	// Any IOException, including a corrupt or incompatible stream, marks the file for
        	// deletion without logging, so the next load starts from nothing.
        	shouldDeleteFile = true;
        }
        catch (Exception e)
		{
			// Other failures, such as an unknown class or a stored object that is not a CallStat,
			// also delete the file.
			Log.e(TAG, "CallStat class error when loading", e);
			shouldDeleteFile = true;
		}
        finally
        {
			if (in != null) 
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Log.w(TAG, "close call stat file failed", e);
				}
			}
			
			// This also runs after the returns above; on success shouldDeleteFile stays false and
			// the file is kept.
			if (shouldDeleteFile && file.exists())
			{
				file.delete();
			}
        }
        
        return null;
	}
}
