package com.ibm.focus.utils;

import com.ibm.contest.shared.OurProductVersionHandler;

public class VersionContainer extends OurProductVersionHandler {

    /**
     * Used only in the first banner line; changing it alters nothing else.
     */
    private static final String focusVersion = "2.22.2";
    
    public VersionContainer(){
    }
 
    @Override
    public String[] getVersionInfo(){
          String[] versionInfo =  {"IBM Functional Coverage Unified Solution, version " + focusVersion ,
                                     "   build: 6 June 2019 02:08:08 PM",
                                     "Licensed Materials - Property of IBM Corp. (c) 1997, 2016 IBM Corporation All Rights Reserved."};
        return versionInfo;
    }

}
