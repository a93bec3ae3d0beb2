package com.lannefen.aurigmauploader.licensing;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

class LicensingTools {
  
  private LicensingTools() { }
  
  static String normalizeHostName(String hostName) {
    String result = hostName.toLowerCase(Locale.US);
    if (result.startsWith("www."))
      result = result.substring(4);
    return result;
  }
  
  @SuppressWarnings("deprecation")
  static String getHostIp(final String serverName) {
    // Returns "" for an empty name or when the task fails, and null when the name cannot be
    // resolved.
    String result = "";
    if (serverName.length() > 0)
      try
      {
        AsyncTask<Void, Void, String> hostName = new AsyncTask<Void, Void, String>()     //TODO: Probably reconsider this approach
        {
          @Override
          protected String doInBackground(Void... params)
          {
            String ip = null;
            InetAddress inetAddress;
            try
            {
              inetAddress = InetAddress.getByName(serverName);
            }
            catch (UnknownHostException e)
            {
              return ip;
            }

            ip = inetAddress.getHostAddress();
            return ip;
          }
        };
        hostName.execute();
        // get() blocks the calling thread until the background lookup has finished.
        result = hostName.get();
      } catch (Exception e) { }
      
    return result;
  }
}
