/*
 * Turns the current settings into one LicenseError code. It checks the upload host against the
 * denied list, then every license key in the settings string, and finally whether the features
 * enabled in settings need a Pro or Premium key. Keys are parsed into one reused LicenseKey and
 * their results are combined with Math.min, so the lowest code wins, while Pro and Premium rights
 * need every key to grant them. The denied-host list is read from and written back to Java user
 * preferences on every check.
 */
package com.lannefen.aurigmauploader.licensing;

import com.lannefen.aurigmauploader.properties.Converter;
import com.lannefen.aurigmauploader.properties.Settings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.prefs.Preferences;

public final class StandardLicenseVerifier
{
    private StandardLicenseVerifier()
    {
    }

    public static int verify(Settings settings)
    {
        int result;
        boolean canUsePremiumFeatures = true;
        boolean canUseProFeatures = true;
        
        String host = settings.getUploadUrlDomain();
        
        if (isDeniedHost(host))
        {
            result = LicenseError.DeniedHost;
        }
        else
        {
            // Starts at NoKey, so settings with no keys give NoKey; keys that give TrialKey (1)
            // and InvalidKey (3) combine to TrialKey.
            result = LicenseError.NoKey;

            LicenseKey key = new LicenseKey();

            String[] keys = splitKeys(settings.getLicenseKey());

            for (int i = 0; i < keys.length; i++) {
                try {
                    key.initialize(keys[i]);
                    result = Math.min(result, key.validate(host));
                    // Any key without the flag clears the right for the whole set; with no keys
                    // both flags stay true, but the result then stays NoKey.
                    canUseProFeatures &= key.isProEdition();
                    canUsePremiumFeatures &= key.isPremiumEdition();
                } catch (Exception e) {
                    // A key that fails to parse contributes InvalidKey and removes both Pro and
                    // Premium rights.
                    result = Math.min(result, LicenseError.InvalidKey);
                    canUseProFeatures = false;
                    canUsePremiumFeatures = false;
                }
            }
        }

        // Feature checks run only on an OK result when neither right is held, since either one is
        // enough. Multiselection is checked first, then image converters, then video converters,
        // and the first match sets the result.
        if (result == LicenseError.OK && !canUseProFeatures && !canUsePremiumFeatures)
        {
            if (settings.isMultiselection())
                result = LicenseError.RequiresProMultiselection;
            
            if (result == LicenseError.OK)
            {
                ArrayList<Converter> imageConverters = settings.getImageConverters();
                for (int i = 0; i < imageConverters.size(); i++)
                {
                    if (imageConverters.get(i).requiresProVersion())
                    {
                        result = LicenseError.RequiresProImage;
                        break;
                    }
                }
            }

            if (result == LicenseError.OK)
            {
                ArrayList<Converter> videoConverters = settings.getVideoConverters();
                for (int i = 0; i < videoConverters.size(); i++)
                {
                    if (videoConverters.get(i).requiresProVersion())
                    {
                        result = LicenseError.RequiresProVideo;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static boolean isDevelopment(String value)
    {
        // Keys that fail to parse are skipped; the first valid key carrying the flag returns true.
        String[] values = splitKeys(value);

        LicenseKey key = new LicenseKey();

        for (int i = 0; i < values.length; i++)
        {
            try
            {
                key.initialize(values[i]);
                if (key.isDevelopment())
                    return true;
            }
            catch (WrongLicenseKeyException e) {}
        }

        return false;
    }
    
    public static boolean isStaging(String value)
    {
        String[] values = splitKeys(value);

        LicenseKey key = new LicenseKey();

        for (int i = 0; i < values.length; i++)
        {
            try
            {
                key.initialize(values[i]);
                if (key.isStaging())
                    return true;
            }
            catch (WrongLicenseKeyException e) {}
        }

        return false;
    }

    /**
     * Splits the value with Settings.parseValueString and drops the entries that are blank after
     * trimming.
     */
    private static String[] splitKeys(String value)
    {
        ArrayList<String> keys = Settings.parseValueString(value);
        for (int i = keys.size() - 1; i >= 0; i--)
            if (keys.get(i).trim().length() < 1)
                keys.remove(i);
        String[] result = new String[keys.size()];
        return keys.toArray(result);
    }
    
    private static boolean isDeniedHost(String host)
    {
        boolean result = false;
        String[] deniedHostNames = getDeniedHostNames2();

        for (int i = 0; i < deniedHostNames.length; i++)
        {
            String host1 = LicensingTools.normalizeHostName(host);
            String host2 = LicensingTools.normalizeHostName(deniedHostNames[i]);
            if (host1.compareToIgnoreCase(host2) == 0)
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
   
    /**
     * Builds the denied-host list from the built-in names and from an encoded copy stored under a
     * preferences key. The stored copy is decoded by subtracting a repeating key from each
     * character and is preferred when it has at least as many entries; the chosen list is then
     * re-encoded and stored again.
     */
    private static String[] getDeniedHostNames2()
    {
        String deniedHostNames, strRegistry, strDefault;
        String strResult;
        char cDefault, cEncoded;
        String[] arrRegistry, arrDefault, arrResult;
        int keyIndex, delta;

        /* Список запрещённых доменов */
        deniedHostNames = "wanka.com.cn";
        deniedHostNames += ';';
        deniedHostNames += "mypic.com.cn";

        final String sProductDelimiter = ";";
        final String keyHash = "hashVal0";
        final int[] arrKey ={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


        final Preferences prefs = Preferences.userNodeForPackage(LicensingTools.class);

        strRegistry = "";
        arrRegistry = null;
        arrDefault = null;
        arrResult = null;
        strResult = "";
        strDefault = deniedHostNames.toLowerCase(Locale.US);
        arrDefault = strDefault.split(sProductDelimiter);

        if (prefs != null)
            strRegistry = prefs.get(keyHash, "");

        // Decode the stored list
        if (strRegistry != null && !strDefault.equals(""))
        {
            String strDecoded = "";
            keyIndex = 0;
            for (int i = 0; i < strRegistry.length(); i++)
            {
                // getBytes uses the platform default charset, and each byte is widened to a char
                // before the key value is subtracted.
                cEncoded = (char)strRegistry.getBytes()[i];
                // The key index wraps to 0 after the last entry, so the key repeats every 26
                // characters.
                delta = arrKey[keyIndex++];
                if (keyIndex >= arrKey.length)
                    keyIndex = 0;
                cDefault = (char)(cEncoded - delta);
                strDecoded += cDefault;
            }
            strRegistry = strDecoded.toLowerCase(Locale.US);
            arrRegistry = strRegistry.split(sProductDelimiter);
        }

        // The stored list replaces the built-in one only when it is not empty and has at least as
        // many entries.
        if (arrRegistry != null && arrRegistry.length != 0 && (arrRegistry.length >= arrDefault.length))
        {
            arrResult = new String[arrRegistry.length];
            for (int i = 0; i < arrRegistry.length; i++)
                arrResult[i] = arrRegistry[i];
        }
        else
        {
            arrResult = new String[arrDefault.length];
            for (int i = 0; i < arrDefault.length; i++)
                arrResult[i] = arrDefault[i];
        }

        // Empty entries are dropped, and a delimiter follows each kept entry except one in the
        // last position.
        for (int i = 0; i < arrResult.length; i++)
            if (arrResult[i] != null && !arrResult[i].equals(""))
            {
                strResult += arrResult[i];
            if (i < arrResult.length-1)
                strResult += sProductDelimiter;
            }

        // Encode the list and store it back
        keyIndex = 0;
        strRegistry = "";
        for (int i = 0; i < strResult.length(); i++ )
        {
            cDefault = (char)strResult.getBytes()[i];
            delta = arrKey[keyIndex++];
            if (keyIndex >= arrKey.length)
                keyIndex = 0;
            cEncoded = (char)(cDefault + delta);
            strRegistry += cEncoded;
        }

        // The re-encoded list is written back on every call, even when it did not change.
        if (prefs != null)
            prefs.put(keyHash, strRegistry);
    
        return arrResult;
    }
}
