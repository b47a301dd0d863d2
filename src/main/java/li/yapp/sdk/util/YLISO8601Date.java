/*
 * Parses a time string into one of four shapes: a bare count of seconds left, an hour span written
 * "P<n>H", a "from/to" term built from two nested parses, or a date-time, where a value with no
 * date part is filled in with today's date. inRange tests a Date against a term whose start is a
 * date-time, or a daily time of day, and whose end is either a date-time or a span counted from
 * the start. Static helpers format the current time or a Date, and turn a remaining-milliseconds
 * value into text using string resources.
 */
package li.yapp.sdk.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import li.yapp.sdk.R;

import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;

public class YLISO8601Date {
    private static final String TAG=YLISO8601Date.class.getSimpleName();
    /**
     * Used by every SimpleDateFormat in this class, so changing it affects all later parsing and
     * formatting.
     */
    public static Locale locale=Locale.JAPAN;

    private YLISO8601Date(){}

    private YLISO8601Date from;
    private YLISO8601Date to;
    private boolean relative=false;
    private boolean term =false;
    /**
     * Set when the string contains no "T"; inRange then treats from's time of day as a start that
     * repeats every day.
     */
    private boolean dateOnly=false;
    private boolean remaining=false;
    /**
     * Span length for the "P<n>H" form, in seconds: hours times 3600.
     */
    private int relativeSeconds=0;
    /**
     * Remaining time in milliseconds for the bare-seconds form.
     */
    private long remain=0;
    private Date date;

    public static YLISO8601Date parse(String string){
        String dateString=string;
        // A trailing offset with a colon is rewritten without it, so "-05:30" becomes "-0530",
        // which the 'z' pattern can parse.
        Pattern pattern=Pattern.compile("([+-]\\d{2}):(\\d{2})$");
        Matcher matcher=pattern.matcher(string);
        dateString=matcher.replaceFirst("$1$2");

        YLISO8601Date iso8601Date=new YLISO8601Date();

        // The whole string must be digits; for example "90" gives remain 90000 ms.
        Pattern secondsPattern=Pattern.compile("^([0-9]+)$");
        Matcher secondsMatcher=secondsPattern.matcher(dateString);

        // matches() needs the whole string to be this form; "P2H" gives 7200 seconds, and a count
        // too large for an int falls back to 0.
        Pattern hourPattern=Pattern.compile("P([0-9]+)H");
        Matcher hourMatcher=hourPattern.matcher(dateString);

        if(secondsMatcher.matches()){
            String remainSeconds=secondsMatcher.group(1);
            long seconds=Long.parseLong(remainSeconds);
            iso8601Date.remain=seconds * 1000;
            iso8601Date.remaining=true;
        }else if(hourMatcher.matches()){
            iso8601Date.relative=true;
            try {
                int hours=Integer.parseInt(hourMatcher.group(1));
                iso8601Date.relativeSeconds=hours * 60 * 60;
            }catch (NumberFormatException e){
                iso8601Date.relativeSeconds=0;
            }
        }else{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", locale);
            // Exactly two parts separated by "/" form a term, and each side is parsed again on its
            // own.
            String[] split = dateString.split("/");
            if (split.length == 2) {
                iso8601Date.term = true;
                iso8601Date.from = YLISO8601Date.parse(split[0]);
                iso8601Date.to = YLISO8601Date.parse(split[1]);
            }else{
                String[] dateSplit=dateString.split("T");
                if(dateSplit.length==1){
                    iso8601Date.dateOnly=true;
                }
                // If a full parse fails, today's date plus "T" is put in front and parsing is
                // tried again, so "10:00:00+0900" means that time today. If that also fails, date
                // stays null.
                try {
                    iso8601Date.date = format.parse(dateString);
                } catch (ParseException e) {
                    Date date = new Date();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'", locale);
                    String currentDateString = simpleDateFormat.format(date);
                    String tmpDateString = currentDateString + dateString;
                    try {
                        iso8601Date.date = format.parse(tmpDateString);
                    } catch (ParseException e1) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return iso8601Date;
    }

    /**
     * The current time in the same pattern and locale that parse reads.
     */
    public static String currentString(){
        Date current=new Date();
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", locale);
        return format.format(current);
    }

    public Date getDate() {
        return date;
    }

    public YLISO8601Date getFrom() {
        return from;
    }

    public YLISO8601Date getTo() {
        return to;
    }

    public long getRemain() {
        return remain;
    }

    /**
     * Wraps the date in a temporary instance to format it as "yyyy/MM/dd HH:mm".
     */
    public static String getDateStringSeparateSlash(Date date) {
        YLISO8601Date iso8601Date = new YLISO8601Date();
        iso8601Date.date = date;

        return iso8601Date.getDateString(TIMEFORMAT_INPUT_FORMAT, "yyyy/MM/dd HH:mm");
    }

    /**
     * TIMEFORMAT_DATE uses a fixed pattern and ignores inputFormat; TIMEFORMAT_INPUT_FORMAT uses
     * inputFormat; any other value returns null.
     */
    public String getDateString(int format, String inputFormat) {

        switch (format) {
            case TIMEFORMAT_DATE :{
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
                String dateString = simpleDateFormat.format(date);
                return dateString;
            }
            case TIMEFORMAT_INPUT_FORMAT: {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat, locale);
                String dateString = simpleDateFormat.format(date);
                return dateString;
            }
            default:
                return null;
        }
    }

    public boolean isRelative() {
        return relative;
    }

    public int getRelativeSeconds() {
        return relativeSeconds;
    }

    public boolean isTerm() {
        return term;
    }

    public boolean isRemain() {
        return remaining;
    }

    /**
     * Returns false for any shape this check cannot use: no term sides, nested terms, a relative
     * start, or a missing date.
     */
    public boolean inRange(Date date) {
        if(from==null || to==null){
            return false;
        }
        if(from.isTerm()||to.isTerm()){
            return false;
        }
        if(from.isRelative()){
            return false;
        }
        if(from.date==null || (!to.isRelative() && to.date==null)){
            return false;
        }
        // For a daily start, the start time is moved onto the checked day, and back one day if
        // that would be later. For example, a 22:00 start checked at 01:00 becomes 22:00 of the
        // day before. The result is written into from.date.
        if(from.dateOnly){
            Date targetDate = from.date;
            Calendar input = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            input.setTime(date);
            target.setTime(targetDate);
            target.set(Calendar.YEAR, input.get(Calendar.YEAR));
            target.set(Calendar.MONTH, input.get(Calendar.MONTH));
            target.set(Calendar.DAY_OF_MONTH, input.get(Calendar.DAY_OF_MONTH));

            if(target.after(input)){
                target.add(Calendar.DAY_OF_MONTH, -1);
            }
            from.date=target.getTime();
        }
        // Both ends are inclusive: only a start strictly after the checked date, or an end
        // strictly before it, gives false.
        if(from.date.after(date)){
            return false;
        }
        if(!to.isRelative()){
            if(to.date.before(date)){
                return false;
            }
        }else{
            // A relative end is the start plus relativeSeconds; with a 22:00 start and "P3H",
            // 01:00 is still inside the range.
            Calendar target = Calendar.getInstance();
            target.setTime(from.date);
            target.add(Calendar.SECOND,to.getRelativeSeconds());
            Date targetDate = target.getTime();
            if(targetDate.before(date)){
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Lists only from, to, date and the relative span; the remaining and term flags are not
        // printed.
        List<String> stringList = new ArrayList<>();
        if(from!=null){
            stringList.add("from = " + from);
        }
        if(to!=null) {
            stringList.add("to = " + to);
        }
        if(date!=null) {
            stringList.add("date = " + date);
        }
        if(relative) {
            stringList.add("relativeSecond = " + relativeSeconds);
        }
        String[] array = stringList.toArray(new String[stringList.size()]);
        return "<YLISO8601Date " + YLStringUtil.join(array, ",") + " >";
    }

    /**
     * Selectors for getDateString.
     */
    public static final int TIMEFORMAT_DATE = 1;
    public static final int TIMEFORMAT_INPUT_FORMAT = 2;

    /**
     * Splits the milliseconds into whole days, hours, minutes and seconds. For example, 3725000 ms
     * gives 0 days, 1 hour, 2 minutes and 5 seconds, shown with format2 as "01", "02" and "05".
     * With one day or more, only the day count is shown; below one hour, only minutes and seconds.
     */
    public static String remainToString(Context context, long remain) {
        final Duration duration = Duration.millis(remain);
        long day  = duration.getStandardDays();
        long hour   = duration.getStandardHours() -  duration.getStandardDays() * 24;
        long minute = duration.getStandardMinutes() - duration.getStandardHours()  * 60;
        long second = duration.getMillis() / DateTimeConstants.MILLIS_PER_SECOND - duration.getStandardMinutes() * 60;
        String dayStr = String.format(Locale.US,"%d",day);
        String hourStr = String.format(Locale.US,"%02d",hour);
        String minuteStr = String.format(Locale.US,"%02d",minute);
        String secondStr = String.format(Locale.US,"%02d",second);
        String remainString = context.getString(R.string.remaining_time_format3,minuteStr, secondStr);
        if(day > 0){
            remainString = context.getString(R.string.remaining_time_format1, dayStr);
        }else if(hour> 0){
            remainString = context.getString(R.string.remaining_time_format2, hourStr, minuteStr, secondStr);
        }
        return remainString;
    }
}
