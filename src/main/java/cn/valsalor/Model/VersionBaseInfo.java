/*
 * Serializable holder for version details; numbers start at -1, strings empty, hasNewVersion
 * false.
 */
package cn.valsalor.Model;

import java.io.Serializable;

public class VersionBaseInfo implements Serializable{
    private static final long serialVersionUID = -1839083167978710802L;

    public int mStatus=-1;   //全局状态
    public String mFailInfo="";

    public String mVerName="";
    public int mVerCode=-1;
    public String mAddTime="";
    public String mUrl="";
    public String mUpdateContent="";
    public boolean hasNewVersion;

}
