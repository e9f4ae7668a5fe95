/*
 * Serializable record of one student, passed between screens inside a Bundle, as in the timetable
 * fragment's "Child" argument. Its id selects that student's timetable file.
 */
package com.zalmelix.thelahorelyceum.classes;

public class Child implements java.io.Serializable
{
    /**
     * The student id; the timetable screen builds its file name from it, for example
     * "timetable-42.json".
     */
    public int iStudent;
    public String sName, sRegistrationNo, sClass, sSection, sSchool,
            sGender, sStatus, sPicture, sPersonalInfo, sEmergencyInfo,
            sFatherInfo, sMotherInfo;

    /**
     * The no-argument constructor sets every string to "" so that callers can compare fields
     * without null checks; the full constructor stores whatever it is given, nulls included.
     */
    public Child()
    {
        this.iStudent               = 0;
        this.sName                  = "";
        this.sRegistrationNo        = "";
        this.sClass                 = "";
        this.sSection               = "";
        this.sSchool                = "";
        this.sGender                = "";
        this.sStatus                = "";
        this.sPicture               = "";
        this.sPersonalInfo          = "";
        this.sEmergencyInfo         = "";
        this.sFatherInfo            = "";
        this.sMotherInfo            = "";
    }
    public Child
    (
            int iStudent, String sName, String sRegistrationNo, String sClass, String sSection,
            String sSchool, String sGender, String sStatus, String sPicture, String sPersonalInfo,
            String sEmergencyInfo, String sFatherInfo, String sMotherInfo
    )
    {
        this.iStudent               = iStudent;
        this.sName                  = sName;
        this.sRegistrationNo        = sRegistrationNo;
        this.sClass                 = sClass;
        this.sSection               = sSection;
        this.sSchool                = sSchool;
        this.sGender                = sGender;
        this.sStatus                = sStatus;
        this.sPicture               = sPicture;
        this.sPersonalInfo          = sPersonalInfo;
        this.sEmergencyInfo         = sEmergencyInfo;
        this.sFatherInfo            = sFatherInfo;
        this.sMotherInfo            = sMotherInfo;
    }

    public String getName()
    {
        return this.sName;
    }
}
