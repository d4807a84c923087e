/*
 * Picks the usage report mode for the GUI: EDU_GUI when the license handler reports an education
 * version, GUI otherwise.
 */
package com.ibm.focus.gui.utils;

import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.ILicenseHandler;

public class UsageUtils {
    
    public static UsageReportSender.ReportMode getGUIUsageReportMode(ILicenseHandler licenseHandler) {
        if (licenseHandler.isEducationVersion())
            return UsageReportSender.ReportMode.EDU_GUI;
        else
            return UsageReportSender.ReportMode.GUI;
    }
    
}
