/*
 * Reads a text asset into one string, and logs and returns null when the asset cannot be opened or
 * read.
 */
package com.example.xrenginesdkdemo.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils
{

    private static final String TAG = "FileUtils";

    public static String getFromAssets(Context context, String fileName)
    {
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        try
        {
            // No charset is given, so the bytes are decoded with the platform default.
            inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            StringBuilder result = new StringBuilder();
            String line;
            // readLine strips line terminators and nothing adds them back, so an asset with the
            // lines "{" and "}" yields "{}".
            while((line = bufReader.readLine()) != null)
                result.append(line);
            return result.toString();
        }
        catch(Exception e)
        {
            Log.e(TAG, "getFromAssets: " + e.getMessage());
            // Callers get null rather than an exception for a missing asset, so they must check
            // the result.
            return null;
        }
        finally
        {
            // Each close is tried and logged on its own, so a failure in one still lets the other
            // run.
            if(inputReader != null)
                try
                {
                    inputReader.close();
                }
                catch(IOException e) {
                    Log.e(TAG, "getFromAssets: " + e.getMessage());
                }
            if(bufReader != null)
                try
                {
                    bufReader.close();
                }
                catch(IOException e) {
                    Log.e(TAG, "getFromAssets: " + e.getMessage());
                }
        }
    }
}
