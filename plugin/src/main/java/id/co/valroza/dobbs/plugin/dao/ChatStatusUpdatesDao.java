/*
 * Marks messages as read in the app_fd_vip_message_chat table, using the "setupDataSource" bean
 * from the Joget application context. One method updates the "from chat" rows of a two-user
 * thread, and the other updates a single "from attachments" row by id. Each returns true only when
 * the update reports at least one row, and returns false after logging any SQLException.
 */
package id.co.valroza.dobbs.plugin.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;

public class ChatStatusUpdatesDao {
    public boolean UpdateStatusIsReaded(String senderUsername, String recipientUsername){
        boolean result = false;
        
        // The thread id may be stored in either order, so both are matched; sender "a" and
        // recipient "b" give "a-b" and "b-a".
        String threadId1 = senderUsername + "-" + recipientUsername;
        String threadId2 = recipientUsername + "-" + senderUsername;
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");        

        StringBuilder query = new StringBuilder();
        query.append(" UPDATE app_fd_vip_message_chat a ")
                .append(" SET a.c_is_read='1' ")
                .append(" WHERE (a.c_thread_id=? OR a.c_thread_id=?) ")
                .append(" AND a.c_username=? ")
                .append(" AND a.c_status='from chat' ");
        
        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                ps.setString(1, threadId1);
                ps.setString(2, threadId2);
                // Only rows whose c_username equals the recipient argument are updated, so the
                // sender's own rows keep their flag.
                ps.setString(3, recipientUsername);
                int updated = ps.executeUpdate();
                // A count of zero leaves result false, so false covers both "no matching row" and
                // a database error.
                if(updated>0)
                    result = true;
            }            
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
        return result;
    }
    
    public boolean UpdateStatusAttachmentIsReaded(String idMessage){
        boolean result = false;
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");        

        StringBuilder query = new StringBuilder();
        query.append(" UPDATE app_fd_vip_message_chat a ")
                .append(" SET a.c_is_read='1' ")
                .append(" WHERE a.c_status='from attachments' ")
                .append(" AND a.id=? ");
        
        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                // A row with this id but a status other than "from attachments" is left unchanged,
                // and the method returns false.
                ps.setString(1, idMessage);
                int updated = ps.executeUpdate();
                if(updated>0)
                    result = true;
            }            
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
        return result;
    }
}
