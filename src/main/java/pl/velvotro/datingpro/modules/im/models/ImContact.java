/*
 * Represents one contact-list entry from the messages check, parsed from a raw map by
 * fromApiResponse together with its nested ImContactUser. getLastContact scans a list of such
 * maps, compares their date_update values as numbers through dateToId and parses only the newest
 * one. The resulting id is derived from that update time rather than read from the map, and
 * ImBackendRequest passes it along with its notification.
 */
package pl.velvotro.datingpro.modules.im.models;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import pl.velvotro.api.models.IApiResponseParser;

public class ImContact implements IApiResponseParser {
    public boolean siteStatus;
    public Date dateUpdate;
    public int countNew;
    public int id;
    public int idContact;

    public int idUser;
    public ImContactUser contactUser;

    public boolean isSiteStatus() {
        return siteStatus;
    }

    public void setSiteStatus(boolean siteStatus) {
        this.siteStatus = siteStatus;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public int getIdContact() {
        return idContact;
    }

    public void setIdContact(int idContact) {
        this.idContact = idContact;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public int getCountNew() {
        return countNew;
    }

    public void setCountNew(int countNew) {
        this.countNew = countNew;
    }

    public ImContactUser getContactUser() {
        return contactUser;
    }

    public void setContactUser(ImContactUser user) {
         this.contactUser = user;
    }

    /**
     * Returns the entry with the largest date_update, or null for an empty list; on equal dates
     * the earlier entry wins because the comparison is strict. Every map must have date_update,
     * otherwise toString throws NullPointerException.
     */
    public static ImContact getLastContact(ArrayList<Map<String, Object>> response) {
        int count = response.size();
        long max = 0;
        int idMax = -1;
        for(int i = 0; i < count; i++) {
            long id = dateToId(response.get(i).get("date_update").toString());
            if(id > max) {
                max = id;
                idMax = i;
            }
        }

        return (idMax >= 0) ? new ImContact().fromApiResponse(response.get(idMax)) : null;
    }

    private static long dateToId(String date) {
        // "yyyy-MM-dd HH:mm:ss" becomes yyyyMMddHHmmss, so comparing ids compares whole dates.
        date = date.replaceAll("[: -]", "");
        return Long.valueOf(date);
    }

    @Override
    public ImContact fromApiResponse(Map map) {
        // Only the exact text 0 means offline; every other value, including 0.0, means online.
        this.setSiteStatus( !map.get("site_status").toString().equals("0") );
        // Integer.valueOf needs whole-number text, so a value such as 5.0 throws
        // NumberFormatException; the same holds for id_contact and count_new.
        this.setIdUser( Integer.valueOf( map.get("id_user").toString() ) );
        this.setIdContact( Integer.valueOf( map.get("id_contact").toString() ) );
        this.setCountNew( Integer.valueOf( map.get("count_new").toString() ) );
        this.setContactUser( new ImContactUser().fromApiResponse((Map) map.get("contact_user")) );
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
            String dateString = (String) map.get("date_update");
            this.setDateUpdate(df.parse(dateString));
            // The int id keeps only the last nine digits (MddHHmmss), which fit in an int.
            this.setId((int) (dateToId(dateString) % 1000000000));
        } catch (ParseException e) {
            // On a parse failure both dateUpdate and id keep their previous values, while the
            // fields set above stay set.
            Log.e("ImContact", "Error parsing date_update: " + e.getMessage());
        }

        return this;
    }
}
