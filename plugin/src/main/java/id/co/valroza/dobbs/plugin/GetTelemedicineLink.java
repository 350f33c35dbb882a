/*
 * Shows a telemedicine link in a data list cell only inside its window. The appointment must be
 * today, the current time must be at or after five minutes before the appointment time, and the
 * row's status must not be Completed. Outside that window the cell shows -. A null or - value
 * gives null, and a parse failure is logged and gives null.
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

public class GetTelemedicineLink extends DataListColumnFormatDefault {

    public static String pluginName = "DOBBS - Get Link Telemedicine";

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

    @Override
    public String format(DataList dataList, DataListColumn column, Object row, Object value) {
        String telemedicine = value != null ? value.toString() : null;
        String result = null;
        Date today = new Date();
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");

        // apt_date, apt_time and status are read from the row, the first two as yyyy-MM-dd and
        // HH:mm text.
        if (value != null && !"-".equals(value)) {
            DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
            String aptDate = (String) DataListService.evaluateColumnValueFromRow(row, "apt_date");
            String aptTime = (String) DataListService.evaluateColumnValueFromRow(row, "apt_time");
            String status = (String) DataListService.evaluateColumnValueFromRow(row, "status");

            try {
                // the link becomes available 5 minutes before the appointment time
                Date aptTimeParse = formatTime.parse(aptTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(aptTimeParse);
                calendar.add(Calendar.MINUTE, -5);
                Date linkOpenTime = calendar.getTime();
                // Formatting and reparsing puts the open time back onto the base day that every
                // parsed HH:mm value shares, so the comparison below looks only at time of day.
                String linkOpenTimeFormat = formatTime.format(linkOpenTime);

                Date linkOpenTimeParse = formatTime.parse(linkOpenTimeFormat);

                // Today's date and time are cut to yyyy-MM-dd and HH:mm, so dates compare by day
                // and times by minute, with seconds dropped.
                String currentDate = formatDate.format(today);

                String currentTime = formatTime.format(today);

                Date todayParse = formatDate.parse(currentDate);
                Date aptDateParse = formatDate.parse(aptDate);

                Date currentTimeParse = formatTime.parse(currentTime);

                if (todayParse.equals(aptDateParse)) {
                    // Example: an appointment at 10:00 opens at 09:55. At 09:54 the cell shows -,
                    // and from 09:55 on it shows the link.
                    if (currentTimeParse.equals(linkOpenTimeParse) || currentTimeParse.after(linkOpenTimeParse)) {
                        // A Completed status hides the link even inside the window.
                        if (!"Completed".equals(status)) {
                            result = telemedicine;
                        }else{
                            result = "-";
                        }
                    } else{
                        result = "-";
                    } 
                } else {
                    result = "-";
                }

            } catch (ParseException ex) {
                Logger.getLogger(GetTelemedicineLink.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        return result;
    }

}
