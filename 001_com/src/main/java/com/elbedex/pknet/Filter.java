/*
 * Selects from an array of Credential objects the ones that match settings read through
 * PKNet.getProperty. A key-usage mode picks one of several key-usage filters, then optional
 * validity-window and latest-expiry filters run, then an optional fiscal-code match. Each filter
 * skips null entries and returns null on null or empty input or when nothing survives, and filter
 * stops at the first null result. The property keys are decoded once by the static initializer
 * before filter can read them.
 */
package com.elbedex.pknet;

import java.util.ArrayList;
import java.util.Date;

class Filter {

    /**
     * Holds the four property keys in the order the static block fills them; filter reads index 2
     * for the key-usage mode, 1 for the date mode, 3 for the expiry mode and 0 for the fiscal
     * code.
     */
    static private final String propertyNames[];
    static  {
        String decodeName;
        String decodes[] = new String[4];

        // Each key is decoded once at class load, so later calls to filter only index the array.
        decodeName = decode("");
        decodes[0] = decodeName;
        decodeName = decode("");
        decodes[1] = decodeName;
        decodeName = decode("");
        decodes[2] = decodeName;
        decodeName = decode("");
        decodes[3] = decodeName;
        propertyNames = decodes;
    }

    // XOR di ogni carattere con una chiave ciclica di 5 valori
    private static String decode(String encoded)
    {
        // toCharArray works on a copy, so the argument string is never altered while its
        // characters are XORed in place.
        char chars[] = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends only on position: index 7 gives 7 % 5 = 2, so key 56, and index 10
            // wraps back to key 60. Because XOR undoes itself, decoding a result again returns the
            // input.
            switch(i % 5)
            {
            case 0:
                key = 60;
                break;
            case 1:
                key = 70;
                break;
            case 2:
                key = 56;
                break;
            case 3:
                key = 123;
                break;
            default:
                key = 37;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance of the decoded text.
        return new String(chars).intern();
    }

    /**
     *
     *  Filtra un array di istanze di Credential sulla base delle
     *  impostazioni correnti ai fini dell'uso nella propria applicazione.
     *
     *  @return selected credentials or <b>null</b> if no credential matches the filter
     *
     */
    protected static Credential[] filter(Credential credentials[])
    {
        Credential outscn[] = null;
        int sdispatch = PKNet.getProperty(propertyNames[2], 0);
        int datemode = PKNet.getProperty(propertyNames[1], 0);
        int policiesmode = PKNet.getProperty(propertyNames[3], 0);
        String scn = PKNet.getProperty(propertyNames[0], null);

        // Any mode other than 0 to 3 leaves outscn null, so filter returns null. Mode 0 passes the
        // caller's array through as the same reference, nulls included.
        switch(sdispatch)
        {
        case 0:
            outscn = credentials;
            break;
        case 1:
            outscn = filterByPrimaryKeyUsage(credentials);
            break;
        case 2:
            outscn = filterWithoutNonRepudiation(credentials);
            break;
        case 3:
            outscn = filterByLeadingKeyUsage(credentials);
            break;
        default:
            break;
        }
        if(outscn == null)
            return null;
        if(datemode == 1)
            outscn = filterByValidity(outscn);
        if(outscn == null)
            return null;
        if(policiesmode == 1)
            outscn = keepLatestExpiryByDay(outscn);
        if(outscn == null)
            return null;
        // A null fiscal code ends filtering here, and an empty one also skips matching.
        if(scn == null)
            return outscn;
        if(scn.length() > 0)
            outscn = filterByFiscalCode(outscn, scn);
        return outscn;
    }

    // true se nessun bit e' impostato tranne, eventualmente, quello di indice 1
    static boolean hasSingleKeyUsage(boolean b[])
    {
        // A null array passes. Only index 1 may be true: {false, true, false} gives true and
        // {true, true} gives false.
        if(b == null)
            return true;
        for(int i = 0; i < b.length; i++)
        {
            if(b[i] && i != 1)
                return false;
        }
        return true;
    }

    // true se dei primi 9 bit e' impostato solo quello di indice 1
    static boolean isNonRepudiationOnly(boolean b[])
    {
        // Index 1 must be set and indices 0 and 2 to 8 clear; entries past index 8 are not
        // inspected here.
        if(b == null)
            return false;
        if(b.length == 0)
            return false;
        if(b[0])
            return false;
        if(!b[1])
            return false;
        if(b[2])
            return false;
        if(b[3])
            return false;
        if(b[4])
            return false;
        if(b[5])
            return false;
        if(b[6])
            return false;
        if(b[7])
            return false;
        if(b[8])
            return false;
        return true;
    }

    // true se dei primi 9 bit sono impostati solo quelli di indice 0 e 1
    static boolean hasLeadingKeyUsage(boolean b[])
    {
        // Unlike hasSingleKeyUsage, a null array fails this check.
        if(b == null)
            return false;
        if(b.length == 0)
            return false;
        if(!b[0])
            return false;
        if(!b[1])
            return false;
        if(b[2])
            return false;
        if(b[3])
            return false;
        if(b[4])
            return false;
        if(b[5])
            return false;
        if(b[6])
            return false;
        if(b[7])
            return false;
        if(b[8])
            return false;
        return true;
    }

    static boolean lacksNonRepudiation(boolean b[])
    {
        // A null or empty array counts as lacking index 1; otherwise only index 1 decides and the
        // other entries are ignored.
        if(b == null)
            return true;
        if(b.length != 0)
        {
            if (b[1])
               return false;
        }
        return true;
    }

    // Restituisce un array compatto dei primi outcount elementi, o null se nessuno
    private static Credential[] compact(Credential outcreds[], int outcount, int length)
    {
        // Survivors are packed from slot 0, so slot 0 is null exactly when outcount is 0, and the
        // result is then null.
        if(outcreds[0] == null)
            return null;
        // If every input survived, the scratch array is returned without copying. For example, 3
        // inputs with 2 kept give a new array of length 2.
        if(outcount >= length)
            return outcreds;
        Credential compacted[] = new Credential[outcount];
        for(int i = 0; i < outcount; i++)
            compacted[i] = outcreds[i];
        return compacted;
    }

    static Credential[] filterByPrimaryKeyUsage(Credential outcredentials[])
    {
        if(outcredentials == null)
            return null;
        if(outcredentials.length == 0)
            return null;
        Credential outcreds[] = new Credential[outcredentials.length];
        int outcount = 0;
        for(int i = 0; i < outcredentials.length; i++)
        {
            if(outcredentials[i] == null)
                continue;
            boolean ku[] = outcredentials[i].getKeyUsage();
            // hasSingleKeyUsage also rejects any true entry past index 8, so together the two
            // checks keep only credentials whose sole set entry is index 1.
            if(isNonRepudiationOnly(ku))
                if(hasSingleKeyUsage(ku))
                    outcreds[outcount++] = outcredentials[i];
        }
        return compact(outcreds, outcount, outcredentials.length);
    }

    static Credential[] filterByLeadingKeyUsage(Credential credentials[])
    {
        if(credentials == null)
            return null;
        if(credentials.length == 0)
            return null;
        Credential outcreds[] = new Credential[credentials.length];
        int outcount = 0;
        for(int i = 0; i < credentials.length; i++)
        {
            if(credentials[i] == null)
                continue;
            if(hasLeadingKeyUsage(credentials[i].getKeyUsage()))
                outcreds[outcount++] = credentials[i];
        }
        return compact(outcreds, outcount, credentials.length);
    }

    static Credential[] filterWithoutNonRepudiation(Credential credentials[])
    {
        if(credentials == null)
            return null;
        if(credentials.length == 0)
            return null;
        Credential outcreds[] = new Credential[credentials.length];
        int outcount = 0;
        for(int i = 0; i < credentials.length; i++)
        {
            if(credentials[i] == null)
                continue;
            if(lacksNonRepudiation(credentials[i].getKeyUsage()))
                outcreds[outcount++] = credentials[i];
        }
        return compact(outcreds, outcount, credentials.length);
    }

    static Credential[] filterByValidity(Credential credentials1[])
    {
        if(credentials1 == null)
            return null;
        if(credentials1.length == 0)
            return null;
        // now is read once, so every credential is judged against the same instant.
        Date now = new Date();
        Credential credentials[] = new Credential[credentials1.length];
        int outcount = 0;
        for(int i = 0; i < credentials1.length; i++)
        {
            if(credentials1[i] == null)
                continue;
            Date expdate = credentials1[i].getExpDate();
            // Both comparisons are strict, so a credential whose start or expiry equals now
            // exactly is dropped.
            if(now.after(credentials1[i].getStrDate()))
            {
                if(now.before(expdate))
                    credentials[outcount++] = credentials1[i];
            }
        }
        return compact(credentials, outcount, credentials1.length);
    }

    // Mantiene le credenziali con la data di scadenza (al giorno) piu' recente
    static Credential[] keepLatestExpiryByDay(Credential credentials1[])
    {
        if(credentials1 == null)
            return null;
        if(credentials1.length == 0)
            return null;
        ArrayList<Credential> outcreds = new ArrayList<Credential>();
        Date latestexp = null;
        for(int i = 0; i < credentials1.length; i++)
        {
            if(credentials1[i] == null)
                continue;
            boolean notEarlier = false;
            Date expdate = credentials1[i].getExpDate();
            // The Date(year, month, day) constructor rebuilds the expiry at midnight local time,
            // so expiries on the same calendar day compare equal.
            Date expdate_d = new Date(expdate.getYear(), expdate.getMonth(), expdate.getDate());
            // The kept list always shares one expiry day. Walking it from the end, an earlier-day
            // entry is removed, and notEarlier records that the new credential ties or beats the
            // kept day.
            for(int outcount = outcreds.size(); outcount > 0; outcount--)
            {
                Credential latest = outcreds.get(outcount - 1);
                latestexp = new Date(latest.getExpDate().getYear(), latest.getExpDate().getMonth(), latest.getExpDate().getDate());
                if(expdate_d.compareTo(latestexp) >= 0)
                    notEarlier = true;
                if(expdate_d.compareTo(latestexp) > 0)
                    outcreds.remove(outcount - 1);
            }
            // For expiry days 5, 7, 7, 3: the list becomes [5], then day 7 removes it and gives
            // [7], the second day 7 ties and is appended, and day 3 beats nothing and is skipped.
            // Both day-7 credentials are left in input order.
            if(notEarlier || outcreds.size() == 0)
                outcreds.add(credentials1[i]);
        }
        // This is reached only when every entry was null.
        if(outcreds.size() == 0)
            return null;
        Credential credentials[] = new Credential[outcreds.size()];
        for(int i = 0; i < outcreds.size(); i++)
            credentials[i] = outcreds.get(i);
        return credentials;
    }

    static Credential[] filterByFiscalCode(Credential credentials1[], String scn)
    {
        if(credentials1 == null)
            return null;
        if(credentials1.length == 0)
            return null;
        ArrayList<Credential> outcreds = new ArrayList<Credential>();
        String txscn = null;
        for(int i = 0; i < credentials1.length; i++)
        {
            if(credentials1[i] == null)
                continue;
            // Credentials without a fiscal code can never match and are skipped.
            txscn = credentials1[i].getFiscalCode();
            if(txscn == null)
                continue;
            // The comparison ignores case, so a stored "abc123" matches scn "ABC123".
            if (txscn.compareToIgnoreCase(scn) == 0)
                outcreds.add(credentials1[i]);
            else
            if(txscn.length() > 3)
                if(txscn.substring(2, 3).compareTo("") == 0)
                    if(scn.length() > 3)
                        if(scn.substring(2, 3).compareTo("") != 0)
                            if(txscn.substring(3).compareToIgnoreCase(scn) == 0)
                                outcreds.add(credentials1[i]);
        }
        // An empty match list becomes null, consistent with the other filters.
        if(outcreds.size() == 0)
            return null;
        Credential credentials[] = new Credential[outcreds.size()];
        for(int i = 0; i < outcreds.size(); i++)
            credentials[i] = outcreds.get(i);
        return credentials;
    }

}
