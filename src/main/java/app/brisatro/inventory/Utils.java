/*
 * Static helpers used across the app: half-up rounding, string-to-number parsing that falls back
 * to 0, date formatting and parsing through two shared SimpleDateFormat instances, 1-based
 * substring helpers, conversion from a custom digit sequence to decimal, a modulo-11 check digit
 * and digit masking. The only state is the two date formats. getMid is the building block that
 * baseToDecimal and calcDAC11 use to read one character at a time, walking from the right.
 */
package app.brisatro.inventory;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

    //Rounds half up to the given number of decimal places.
    public static double round(double value, int places) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so round(2.675, 2)
        // starts from exactly 2.675 and gives 2.68.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * byte is signed, so -128 to 0 give false and only 1 to 127 give true.
     */
    public static boolean byteToBoolean(byte b)  { return(b > 0); }

    public static  byte booleanToByte(boolean  b) { return( (byte) (b ? 1 : 0)); }

    public static final SimpleDateFormat dateUTC;
    static {
        // The pattern ends with a numeric offset such as +0100; no time zone is set, so times are
        // written in the device's default zone with that zone's offset.
        dateUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); }
    public static String getTimeStamp() {
        Calendar cal = Calendar.getInstance();
        Date date     = cal.getTime();
        String dateStr="";
        if (date != null) dateStr = dateUTC.format(date);
        return dateStr; }

    public final static SimpleDateFormat sysDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Gives null for null or empty input, for any string starting with "1899-12", and when parsing
     * fails. parse reads only the yyyy-MM-dd prefix, so a trailing time part is ignored.
     */
    public static Date stringToDate(String dateString) {
        Date declaredDate = null;
        if (!TextUtils.isEmpty( dateString) &&
                (!dateString.startsWith("1899-12"))) // "1899-12-..."
            try {
                declaredDate = sysDate.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace(); }
        return declaredDate; }

    public static void playNotification( Context context) {
        // Any exception, including the NullPointerException thrown when getRingtone returns null,
        // is printed and swallowed, so callers never see a failure.
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, uri);
            r.play();
        } catch (Exception ex) {
            ex.printStackTrace(); } }

    public static String getMid(String srcStr, int startPos, int nChar) {
        // startPos is 1-based: getMid("12345", 2, 3) takes substring(1, 4) = "234". When nChar is
        // not less than the length, the whole string comes back whatever startPos is.
        if (nChar < (srcStr.length()))
            srcStr = srcStr.substring((startPos - 1), ((startPos - 1) + nChar));
        return srcStr; }

    public static String getLeft(String srcStr, int nChar) {
        if (nChar < (srcStr.length()))
            srcStr = srcStr.substring(0, nChar);
        return srcStr; }

    public static double stringToDouble(String theString) {
        // A parse failure such as "12,5" is printed and yields 0, so a result of 0 does not tell a
        // real zero from bad input.
        double res = 0;
        if (theString != null) {
            try {
                res = Double.valueOf(theString);
            } catch (Exception ex) {
                ex.printStackTrace();
            } }
        return res; }
    //Returns 0 when the string is null or not a valid long
    public static long stringToLong(String theString) {
        long res = 0;
        if (theString !=null)
        try {
            res = Long.valueOf(theString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res; }
    public static int stringToInteger(String theString) {
        // Same fallback as stringToLong, which also covers values outside the int range such as
        // "3000000000".
        int res = 0;
        if (theString !=null)
        try {
            res = Integer.valueOf(theString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }


    public static String padLeft(String padStr, int length, String pad) {
        String padding = "";
        // pad is repeated once per missing character, so padLeft("7", 3, "0") gives "007". A pad
        // longer than one character makes the result longer than length.
        if ( length > padStr.length() )
            for (int i=0; i<(length-padStr.length()); i++) {
                padding = padding + pad; }
        return padding + padStr; }


    public static String quotedString(String txt) {
        String res;
        // A null input gives a pair of empty quotes.
        if (txt == null)
            txt = "";
        res = "\"" + txt + "\"";
        return res;
    }

    /**
     Convert a number written with the given digit sequence to a decimal number
     @return decimal number
     @param dec
     The number to convert.
     @param digits Number-Sequence
     */
    public static String baseToDecimal(String dec, String digits) {
        int posres = digits.length();
        int len = dec.length();
        // Digits are read from the right, and each one is worth its index in digits times the
        // current power. Example: dec "1A" with digits "0123456789ABCDEF" gives 10*1 + 1*16 = 26.
        int i=len;
        double result = 0, pow = 1;
        while (i>0) {
            result += (digits.indexOf(getMid(dec, i, 1))) * pow;
            i--;
            // Adding 0.005 and then rounding to 0 places keeps pow a whole number as it grows by
            // the base length.
            pow = round(pow * (posres) + 0.005, 0); }
        return Long.toString((long) result);
    }

    /**
     Modulo-11 check digit with weights 2 to 9
     */
    public static String calcDAC11(String kto) {
        // Weights start at 2 on the rightmost digit and cycle back to 2 after 9. For "123": 3*2 +
        // 2*3 + 1*4 = 16, and 16 % 11 = 5, so the result is "6". A remainder of 0 or 1 gives "0",
        // and a non-digit character makes parseInt throw.
        int i=kto.length();
        int cd=0;
        int w=2;
        int rt=0;
        while (i>=1) {
            cd=cd + Integer.parseInt(getMid(kto, i,1))*w;
            i--;w++;
            if (w>=10) { w=2; } }
        cd= cd % 11;
        if (cd>=2) { rt=11-cd; }
        return Integer.toString(rt); }

    public static  String formatCurrency(double dValue) {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        // The currency symbol and grouping come from the default locale.
        return nf.format(dValue); }

    public static String onlyNumbers(String str) {
        String result = "";
        char ch;
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if (Character.isDigit(ch))
            result+=ch; }
        return result.trim(); }

    //Fills the '#' placeholders of the mask with the digits of the value, right-aligned
    public static String maskFormat(String value, String mask) {
        value = onlyNumbers(value);
        int i = mask.length();
        int j = value.length();
        // Walks the mask from the right until one '#' has been counted for each digit. Any digits
        // left over at the front of value are dropped: "1234567" with "##-###" gives "34-567".
        while (j > 0 && i > 0) {
            i--;
            if (mask.charAt(i) == '#')
                j--; }
        String result = "";
        // Copies the mask from position i, taking digits in order for each '#'. "12345" with
        // "##-###" gives "12-345", while "123" stops at position 3 and gives just "123", dropping
        // the mask's leading part.
        while (i < mask.length()) {
            if (mask.charAt(i) == '#') {
                result = result + value.charAt(j);
                j++; } else
                result = result + mask.charAt(i);
            i++; }
        return result; }

}
