/*
 * Serializable post with text fields, picture and video references, a comment count, and two JSON
 * arrays. The arrays are transient, so the custom writeObject and readObject carry them as strings
 * after the default fields. Posts order by id with the highest first.
 */
package com.zalmelix.thelahorelyceum.classes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class Post implements java.io.Serializable, Comparable
{
    public int          iPost;
    public String       sTitle, sCategory, sDateTime, sSummary, sDetails;
    public String       sPicture1, sPicture2, sPicture3, sVideoUrl;
    /**
     * The comment count is set together with jaComments by updateComments; setComments changes
     * only the array and leaves this count as it was.
     */
    public int          iComments;
    // Serialized as JSON strings in writeObject/readObject
    public transient JSONArray     jaComments, jaPictures;
    public String       sPostUrl;

    public Post()
    {
        this.iPost              = 0;
        this.sTitle             = "";
        this.sCategory          = "";
        this.sDateTime          = "";
        this.sSummary           = "";
        this.sDetails           = "";
        this.sPicture1          = "";
        this.sPicture2          = "";
        this.sPicture3          = "";
        this.sVideoUrl          = "";
        this.iComments          = 0;
        this.jaComments         = null;
        this.jaPictures         = null;
        this.sPostUrl			= "";
    }

    public Post(int iPost, String sTitle, String sCategory, String sDateTime,
                String sSummary, String sDetails, String sPicture1,
                String sPicture2, String sPicture3, String sVideoUrl, int iComments, JSONArray jaComments,
                JSONArray jaPictures, String sPostUrl)
    {
        this.iPost              = iPost;
        this.sTitle             = sTitle;
        this.sCategory          = sCategory;
        this.sDateTime          = sDateTime;
        this.sSummary           = sSummary;
        this.sDetails           = sDetails;
        this.sPicture1          = sPicture1;
        this.sPicture2          = sPicture2;
        this.sPicture3          = sPicture3;
        this.sVideoUrl          = sVideoUrl;
        this.iComments          = iComments;
        this.jaComments         = jaComments;
        this.jaPictures         = jaPictures;
        this.sPostUrl			= sPostUrl;
    }

    public void updateComments(int iComments, JSONArray jaComments)
    {
        this.iComments          = iComments;
        this.jaComments         = jaComments;
    }

    public void setComments(JSONArray jaComments)
    {
        this.jaComments         = jaComments;
    }

    /**
     * After the default fields, two extra objects are written in a fixed order, comments then
     * pictures; a null array is written as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();

        out.writeObject((this.jaComments == null) ? null : this.jaComments.toString());
        out.writeObject((this.jaPictures == null) ? null : this.jaPictures.toString());
    }

    /**
     * The two strings must be read in the same order writeObject wrote them. A null string
     * restores a null array, and a malformed string throws JSONException during deserialization.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException, JSONException
    {
        in.defaultReadObject();

        String sComments        = (String)in.readObject();
        String sPictures        = (String)in.readObject();
        this.jaComments         = (sComments == null) ? null : new JSONArray(sComments);
        this.jaPictures         = (sPictures == null) ? null : new JSONArray(sPictures);
    }

    // Orders by id, newest (highest) first
    @Override
    public int compareTo(Object objOther)
    {
        // The argument must be a Post, or the cast throws. Example: with ids 12 and 5,
        // 12.compareTo(5) returns -1, so post 12 comes first.
        int iCompareId             = ((Post) objOther).iPost;
        return this.iPost > iCompareId? -1: this.iPost == iCompareId? 0: 1;
    }

    public String getTitle()
    {
        return this.sTitle;
    }
}
