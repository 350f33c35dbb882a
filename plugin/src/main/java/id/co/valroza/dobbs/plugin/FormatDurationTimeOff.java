/*
 * Renders a time-off row's duration as text. When the cell value is Yes in any letter case, format
 * counts whole calendar days with AllDayFormat. Any other non-null value goes to NotAllDayFormat,
 * which sums the daily hour window over every date in the range. A null value gives null, and a
 * date or time that cannot be parsed is logged and also gives null.
 */
package id.co.valroza.dobbs.plugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.datalist.model.DataList;
import org.joget.apps.datalist.model.DataListColumn;
import org.joget.apps.datalist.model.DataListColumnFormatDefault;
import org.joget.apps.datalist.service.DataListService;

public class FormatDurationTimeOff extends DataListColumnFormatDefault {

    public static String pluginName = "DOBBS - Format Duration Time Off";
    
    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String format(DataList dl, DataListColumn dlc, Object row, Object value) {
        String allDay = value != null ? value.toString() : null;
        String result = null;
        if (value != null) {
            DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
            // Dates are read as yyyy-MM-dd strings and times as HH:mm strings from named columns
            // of the same row, whatever column this formatter is attached to.
            String dateFrom = (String) DataListService.evaluateColumnValueFromRow(row, "c_date_from");
            String dateTo = (String) DataListService.evaluateColumnValueFromRow(row, "c_date_to");
            String timeFrom = (String) DataListService.evaluateColumnValueFromRow(row, "c_time_from");
            String timeTo = (String) DataListService.evaluateColumnValueFromRow(row, "c_time_to");
            
            if ("Yes".equalsIgnoreCase(allDay)) {
                result = AllDayFormat (dateFrom,dateTo);
            } else {
                result = NotAllDayFormat (dateFrom,dateTo,timeFrom,timeTo);
            }
        }
        return result;
    }
    
    /**
     * Counts the range inclusively: the millisecond difference divided by one day, plus one. Equal
     * dates give 1 day(s); a to date two days after the from date gives 2 + 1 = 3 day(s).
     */
    public String AllDayFormat (String dateFrom,String dateTo){
        String result = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date from = format.parse(dateFrom);
            Date to = format.parse(dateTo);
            long diff = to.getTime() - from.getTime();
            long diffDays = diff / (24 * 60 * 60 * 1000);
            long days = diffDays + 1; 
            result = String.valueOf(days) + " day(s)";
        } catch (ParseException ex) {
            Logger.getLogger(FormatDurationTimeOff.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }
    
    /**
     * Walks each date from dateFrom through dateTo inclusive, adding that day's timeFrom-to-timeTo
     * span to diff. It then splits the total into days, hours, minutes and seconds.
     */
    public String NotAllDayFormat (String dateFrom,String dateTo,String timeFrom, String timeTo){
            String result = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            
            Calendar calendar = Calendar.getInstance();
            Date currentDay = format.parse(dateFrom);
            Date lastDay = format.parse(dateTo);
            long diff = 0;
            
            // A dateTo earlier than dateFrom skips the loop, leaving diff at zero and every part
            // of the result zero.
            while (currentDay.equals(lastDay) || currentDay.before(lastDay)) {
            String startDateTime = format.format(currentDay) +" "+timeFrom;
            String endDateTime = format.format(currentDay) +" "+timeTo;
            
            Date start = formatTime.parse(startDateTime);
            Date end = formatTime.parse(endDateTime);
                
            diff += (end.getTime() - start.getTime());
            
            calendar.setTime(currentDay);
            calendar.add(Calendar.DATE, 1);
            currentDay = calendar.getTime();
            }
            
            // Example: 08:00 to 17:00 over three dates gives 3 x 9 = 27 hours. Hours are taken
            // modulo 24 and the rest carries into days, so this shows as 1 days 3 hours 0 minutes
            // 0 seconds.
            long selisihDetik = (diff / 1000) % 60;
            long selisihMenit = (diff / (1000 * 60)) % 60;
            long selisihJam = (diff / (1000 * 60 * 60)) % 24;
            long selisihHari = diff / (1000 * 60 * 60 * 24);
            result = selisihHari +" days "+selisihJam+" hours "+selisihMenit+" minutes " + selisihDetik+" seconds";
        } catch (ParseException ex) {
            Logger.getLogger(FormatDurationTimeOff.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    @Override
    public String getLabel() {
        return pluginName;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return null;
    }    
}
