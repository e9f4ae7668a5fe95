/*
 * Serializable record of one homework item: its subject, date, details, and up to three pictures
 * and three file references. Its natural order puts higher ids first.
 */
package com.zalmelix.thelahorelyceum.classes;

public class Homework implements java.io.Serializable, Comparable
{
    public int      iHomework;
    public String   sSubject, sDate, sDetails;
    public String   sPicture1, sPicture2, sPicture3;
    public String   sFile1, sFile2, sFile3;

    /**
     * The no-argument constructor fills every string with "" so that an unset item never holds
     * null fields.
     */
    public Homework()
    {
        this.iHomework          = 0;
        this.sSubject           = "";
        this.sDate              = "";
        this.sDetails           = "";
        this.sPicture1          = "";
        this.sPicture2          = "";
        this.sPicture3          = "";
        this.sFile1             = "";
        this.sFile2             = "";
        this.sFile3             = "";
    }

    public Homework(int iHomework, String sSubject, String sDate, String sDetails, String sPicture1,
                    String sPicture2, String sPicture3, String sFile1, String sFile2, String sFile3)
    {
        this.iHomework          = iHomework;
        this.sSubject           = sSubject;
        this.sDate              = sDate;
        this.sDetails           = sDetails;
        this.sPicture1          = sPicture1;
        this.sPicture2          = sPicture2;
        this.sPicture3          = sPicture3;
        this.sFile1             = sFile1;
        this.sFile2             = sFile2;
        this.sFile3             = sFile3;
    }

    // Orders by id, newest (highest) first
    @Override
    public int compareTo(Object objOther)
    {
        // The argument must be a Homework, or the cast throws ClassCastException. Example: with
        // ids 7 and 3, 7.compareTo(3) returns -1, so 7 sorts ahead of 3.
        int iCompareId             = ((Homework) objOther).iHomework;
        return this.iHomework > iCompareId? -1: this.iHomework == iCompareId? 0: 1;
    }

    public String getSubject()
    {
        return this.sSubject;
    }
}
